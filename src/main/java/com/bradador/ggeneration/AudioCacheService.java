/*
 * Keeps, for each named cache file, an in-memory map of audio entries and drives their downloads,
 * saves and loads by starting helper services and reacting to their local broadcasts. The map in
 * use is held in cache and named by currentFile, while the static cacheMaps registry maps file
 * names to maps so that helpers given only a name can reach them. download() raises a foreground
 * notification and counts the download, FileDownloaderReceiver moves entry statuses along as the
 * downloader reports, and finishDownload() releases the count, saving once the last one ends.
 * statusListener stamps lastChangeTime on each status change and a SAVED result copies the save's
 * start time into lastSaveTime, which is how isChanged() decides whether a save is due. onCreate
 * must run before the other methods, because it sets broadcastManager and registers the receivers.
 */
package com.bradador.ggeneration;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the current audio cache map; it is started with actions through onStartCommand
 * and is also bound, and it reports every outcome through LocalBroadcastManager.
 */
public class AudioCacheService extends Service
                               implements CacheEventSink {
    /**
     * Name of the file whose map is in cache; empty until setCurrentFile first succeeds, and
     * compared with the file name tag on downloader broadcasts to tell whether they belong to the
     * current map.
     */
    private String currentFile = "";
    /**
     * When non-empty, each save outcome (saved, cancelled or error) loads this name through
     * loadFile and then clears it; loadFile and a LOADED result for the same name also clear it.
     */
    private String pendingFile = "";

    // Keeps all AudioCacheMaps in memory (indexed by associated file names)
    // Note: Use either cache or cacheMaps to retrieve current cache.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional private listener; statusListener calls it after sending the STATUS_CHANGE
     * broadcast, and when it is null only the broadcast goes out.
     */
    private CacheEventSink.StatusListener listener;

    /**
     * Stamped by statusListener on each status change and after each load that changes the map;
     * isChanged() compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only on a matching SAVED result, to saveStartTime. Example: a save starts at 1000, a
     * status changes at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, which is below
     * 1500, so isChanged() stays true.
     */
    private long lastSaveTime;
    /**
     * Time the running save was started, kept until SAVED arrives so lastSaveTime covers only the
     * changes made before that save began.
     */
    private long saveStartTime;

    /**
     * Name of the file being saved, or empty; startSaver drops a request for this same name while
     * it is set, and the saver receiver clears it on any outcome for that name.
     */
    private String savingFile;

    /**
     * Name of the file being loaded by loadFile, or empty; a load for the same name is dropped
     * while it is set, and the loader receiver clears it on the outcomes it matches.
     */
    private String loadingFile;

    private Set<String> pendingDownloads; // keys that are queued / downloading
    /**
     * Raised by each download() call that passes the pending check and lowered by
     * finishDownload(), which clamps it at zero; the foreground notification stays up while it is
     * above zero.
     */
    private int activeDownloads;          // number of active (queued or downloading) downloads

    /**
     * Fetched in onCreate; used to post progress updates on the same notification id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes its
     * text and bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map that this service builds or adopts; reports the result of a file delete
     * begun by a map as a DELETED broadcast or as an ERROR broadcast that carries a message.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(final String key, final String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteCallback, so that callback is already set when this map is built.
     * statusListener is declared at the end of the class and is still null here, which is why
     * onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**** Local Broadcast Manager ****/

    LocalBroadcastManager broadcastManager;

    /**********************************/

    // -----------------------------------

    private void sendSetDownloaded(final String fileName, final String cacheKey, final String path, final Intent intent) {
        // Starts AudioCacheUpdater with SET_DOWNLOADED so that a download made for a file that is
        // no longer current is recorded for that file; a null or empty name, key or path sends
        // nothing.
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        if (cacheKey == null || cacheKey.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        // The intent names both the action and the AudioCacheUpdater class, so only that service
        // receives it.
        Intent updaterIntent = new Intent("com.bradador.ggeneration.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // All extras of the downloader's broadcast, such as the autoplay flag and intent, are
        // copied first; the three putExtra calls after it overwrite any copied values that have
        // the same keys.
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra("com.bradador.ggeneration.extra.AUDIO_CACHE_FILENAME", fileName);
        updaterIntent.putExtra("com.bradador.ggeneration.extra.KEY", cacheKey);
        updaterIntent.putExtra("com.bradador.ggeneration.extra.PATH", path);

        // ContextCompat calls startForegroundService on Android O and later and startService on
        // earlier versions.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    // -----------------------------------

    @Override // CacheEventSink
    public final void setCurrentFile(final String fileName) {

        // An empty name is ignored and the map in use stays current.
        if (fileName.length() == 0) {
            return;
        }

        // cache is set to null only by onDestroy; every other path in this class leaves it
        // non-null.
        if (cache != null) {
            // Choosing the file that is already current does nothing, and no save is started.
            if (fileName.equals(currentFile)) {
                return;
            }
            // With no current file yet, the map made in onCreate is merged into the target's
            // registered map (merge = true), so statuses recorded before any file was chosen are
            // kept.
            if (currentFile == null || currentFile.length() <= 0) {
                switchCurrent(fileName, true);
                return;
            }
            // Create or replace the current cache in HashMap
            registerCache(currentFile, cache);
            // The outgoing file is registered and saved before switchCurrent replaces cache,
            // because saveFile always saves whatever cache holds at the time it is called.
            saveFile(currentFile);
            // merge = false here: the old file's map has just been saved, and merging it would copy
            // the old file's entries into the new one.
            switchCurrent(fileName, false);
        }
        else {
            // With no map in use, the target's registered map is adopted, or a fresh map is made
            // and its stored data is loaded.
            switchCurrent(fileName, false);
        }
    }

    // Returns current AudioCacheMap associated with fileName
    // or null if there's no associated AudioCache.
    // Note: Use either cache or cacheMaps to retrieve the current cache.
    public static AudioCacheMap getCache(final String fileName) {
        // Static lookup in the shared registry; returns null for a null or empty name, before
        // anything has been registered, or when the name has no entry.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    // Stores the cache instance (or null)
    // Note: Use either cache or cacheMaps to retrieve current cache
    // (use getCache(fileName)).
    public static void registerCache(final String fileName, AudioCacheMap cacheInstance) {
        // Registers or replaces a map under a file name, and removes the entry when the map is
        // null; the registry is created on the first call that has a non-empty name.
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheInstance != null) {
                // Create or replace the cache in HashMap
                cacheMaps.put(fileName, cacheInstance);
            }
            else {
                // Remove any cacheInstance that is associated with the file name
                cacheMaps.remove(fileName);
            }
        }
    }

    // Returns the CacheItem object associated with uri.
    // If there is no cache then returns an empty CacheItem.
    public final CacheItem getCacheItem(String uri) {
        // Reads from the current map only; when there is no map, CacheItem.empty() is returned
        // instead of null.
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    // Checks if the cache includes the specified uri.
    public final boolean hasEntry(String uri) {
        // Checks whether the current map holds an entry for the uri; false when there is no map.
        if (cache != null) {
            return cache.hasEntry(uri);
        }
        return false;
    }

    // Checks if the specified uri has been downloaded and is
    // accessible in cache.
    public final boolean isInCache(String uri) {
        // Answers from the map's own record; download() additionally checks that the file exists
        // on disk before skipping a download.
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    // Returns the path of the cached file,
    // or empty string if there is no cache.
    public final String getCachePath(String uri) {
        // Returns an empty string, not null, when there is no map.
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    /**
     * Sets the status in the current map only; maps of other files are not touched.
     */
    public final void updateStatus(final String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Sets progress in the current map only; ignored when there is no map.
     */
    public final void updateProgress(final String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    // Updates the keep flag of the specified uri.
    public final void setKeep(String uri, boolean value) {
        // Sets the keep flag in the current map only; ignored when there is no map.
        if (cache != null) {
            cache.setKeep(uri, value);
        }
    }

    // ---------------------------------------------------------------

    private boolean isChanged() {
        // Strictly greater, so a change stamped at the very millisecond a save started counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    // ---------------------------------------------------------------

    private void saveIfChanged() {
        // Saves only the current file; when currentFile is empty, startSaver returns without doing
        // anything.
        if (isChanged()) {
            startSaver(currentFile, cache);
        }
    }


    /**
     * Returns without saving when the name is empty or the map is null.
     */
    private void startSaver(final String fileName, final AudioCacheMap fileCache) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (fileCache == null) {
            return;
        }

        // A second save of a name that is still saving is dropped, not queued; its changes stay
        // marked because lastSaveTime moves only to the start time of a save that completes.
        if (fileName.equals(savingFile)) {
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // Store/replace AudioCacheMap instance
        registerCache(fileName, fileCache);

        // Only the name travels in the intent; the map was registered under that name just before,
        // so a reader of the registry finds it there.
        saveIntent.putExtra("com.bradador.ggeneration.extra.FILENAME", fileName);

        // Set before the service is started, so the SAVED result for this name can be matched and
        // its start time recorded.
        savingFile = fileName;
        saveStartTime = System.currentTimeMillis();

        // The saver is started as a foreground service, unlike the loader and downloader, which
        // use startService.
        ContextCompat.startForegroundService(this, saveIntent);

    }

    // ---------------------------------------------------------------

    private void saveFile(final String fileName) {
        // NOTE: cache is the currentFile's cache
        startSaver(fileName, cache);
    }

    // ---------------------------------------------------------------

    @SuppressWarnings("SameParameterValue")
    final void loadFile(final String fileName) {
        // Returns without loading when the name is null or empty.
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        // A load of a name that is already loading is dropped.
        if (fileName.equals(loadingFile)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.bradador.ggeneration.extra.FILENAME", fileName);

        // Cleared by the loader receiver on LOADED for the current file and on CANCELLED,
        // FILE_NOT_FOUND or ERROR results for this name.
        loadingFile = fileName;

        startService(loadIntent);

        // The load that pendingFile was waiting for has now started, so the name no longer needs
        // to wait.
        if (fileName.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    // ---------------------------------------------------------------

    private void switchCurrent(final String fileName, boolean merge) {
        // Makes fileName current: it adopts the registered map for that name, or registers a new
        // or carried-over map and starts a load; currentFile is set last.
        AudioCacheMap newCache = getCache(fileName);

        if (newCache == null) {
            // No map yet: start from an empty one, or for the first file from the one in use, and
            // register it at once, so lookups by name find it while the stored data loads in the
            // background.
            cache = (merge && cache != null) ? cache : new AudioCacheMap(deleteCallback);

            // Set status listener
            cache.statusListener = statusListener;

            // Store the new cache reference
            registerCache(fileName, cache);

            // Get cached information from storage
            loadFile(fileName);
        }
        else {
            // Set event sinks
            newCache.deleteCallback = deleteCallback;
            // Registered maps are static and outlive service instances, so an adopted map is
            // re-pointed at this instance's callbacks.
            newCache.statusListener = statusListener;

            // The map in use is merged only when merging was asked for and the registry holds a
            // different object for the name; if it holds the same object, nothing is merged.
            if (merge && cache != null && newCache != cache) {
                // cache refers to currentFile at this point
                // (because we haven't updated currentFile yet)
                newCache.merge(cache); // merge current to newCache
            }

            // Set current cache instance
            cache = newCache;
         }

        // Set after cache has changed, so the steps above still see the previous file's name in
        // currentFile.
        currentFile = fileName;
    }

    // ---------------------------------------------------------------

    private boolean mergeAndDelete(final String fileName) {
        // Folds another file's registered map into the current one and deletes that file. In
        // order, it adopts the other map, merges the map in use into it, registers it under
        // currentFile, deletes the stored file in the background, marks the name not found and
        // drops its registry entry. It returns true only when a registered map existed for the
        // name.
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        // The current file cannot be merged into itself and deleted.
        if (fileName.equals(currentFile)) {
            return false;
        }

        AudioCacheMap otherCache = getCache(fileName);

        if (otherCache != null) {
            if (otherCache != null) {
                // Set event sinks of the other cache instance
                otherCache.deleteCallback = deleteCallback;
                otherCache.statusListener = statusListener; // keep status listener
                // The map in use is merged into the other one, so entries from both survive in the
                // map that becomes current.
                if (otherCache != cache && cache != null) {
                    // cache refers to currentFile at this point
                    otherCache.merge(cache); // merge current to other
                }

                // Switch to the other cache instance
                cache = otherCache;

                // Update cache registration
                registerCache(currentFile, cache);
            }

            // getFileStreamPath gives the path of that name inside the app's private files
            // directory; the file is deleted only if it exists, and the delete result is ignored.
            File cachedFile = getFileStreamPath(fileName);
            final String cachedFilePath = cachedFile.getAbsolutePath();
            if (cachedFile.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        // Nothing to do
                    }
                });
                deleteTask.execute(cachedFilePath);
            }

            // Stops ensureLoaded from requesting this name again.
            markNotFound(this, fileName);

            // Erase cache instance
            if (fileName != null && fileName.length() > 0) {
                // Only the other name's entry is removed; the adopted map stays registered under
                // currentFile.
                if (cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
            }

            // Callers use true to stamp lastChangeTime and send LOADED.
            return true;
        }

        return false;
    }

    /**
     * Writes notfound_ plus the file name as true into the private AudioCacheService preferences;
     * apply writes in the background, and ensureLoaded reads the same key. Example: the name
     * a.json gives the key notfound_a.json.
     */
    private static void markNotFound(Context context, final String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }

    }

    // ---------------------------------------------------------------

    @SuppressWarnings("UnnecessaryLocalVariable")
    private static String fileNameOf(final String path) {
        // Returns the text after the last slash, or after the last backslash only when there is no
        // slash; a null path gives an empty string.
        if (path == null) {
            return "";
        }

        final String fileName;

        final int slash = path.lastIndexOf('/');
        if (slash >= 0) {
            // Example: dir/sub/x.mp3 gives x.mp3, and dir/ gives an empty string because nothing
            // follows the slash.
            fileName = path.substring(slash+1);
        }
        else {
            final int delim = path.lastIndexOf('\\');
            if (delim >= 0) {
                // Example: a\b.mp3 has no forward slash and gives b.mp3.
                fileName = path.substring(delim+1);
            }
            else {
                // A path with neither separator is already a bare name and is returned whole.
                fileName = path;
            }
        }
        return fileName;
    }

    // ---------------------------------------------------------------

    private void addPending(final String uri) {
        // The set is created lazily and holds each uri once, so a uri added by download() and
        // again by the DOWNLOADING broadcast keeps one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    // ---------------------------------------------------------------

    private void removePending(final String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            // The set is dropped once it is empty, which is why isPending and this method check it
            // for null.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // ---------------------------------------------------------------

    final boolean isPending(final String uri) {
        // False for a null uri or when nothing is pending.
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    // ---------------------------------------------------------------

    private void finishDownload() {
        // Pairs with the increment in download(); the clamp keeps the count from going below zero
        // when more finishes arrive than downloads were counted.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // Runs only when the last download ends, so the statuses from a batch of downloads are
            // saved once.
            saveIfChanged();

            // Stop foreground download service
            stopForeground(true);
        }
    }

    // ---------------------------------------------------------------

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built on the audio_cache channel that onCreate creates on Android O and later; the
        // notification is ongoing, has no timestamp and alerts only once, so progress updates do
        // not alert again.
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    AudioCacheService.this.getApplicationContext(),
                    "audio_cache");
            builder.setContentTitle(AudioCacheService.this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            // Kept so that getNotificationBuilder returns this same builder on every later call.
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    // ---------------------------------------------------------------

    public final boolean deleteCached(final String uri) {

        // Returns true when the map exists, the uri is non-empty, the network is connected and the
        // uri is cached, even if the path is empty or the later delete fails; the result of the
        // delete arrives as a DELETED or ERROR broadcast.
        if (this.cache != null &&
            uri != null && uri.length() > 0 &&
            NetworkUtils.isConnected() &&
            this.cache.isCached(uri)) {

            // An empty path skips the file work below and still returns true.
            final String path = this.cache.getPath(uri);

            if (path != null && path.length() > 0) {
                File cachedFile = new File(path);

                if (cachedFile.exists()) {
                    // The map the delete is for; it outlives this service if the result comes later
                    final AudioCacheMap map = this.cache;
                    // The delete runs through FileDeleteTask and its result comes back to this
                    // callback, which updates the map captured above and not whichever map is
                    // current by then.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // On success the entry loses its keep flag, goes back to READY and a
                            // DELETED broadcast goes out.
                            if (result) {
                                // Clear the keep flag and mark the uri as ready
                                map.setKeep(uri, false);
                                map.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                // On failure the entry is left unchanged and an error carrying the
                                // path is broadcast.
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    // File has already been deleted
                    AudioCacheService.this.cache.setKeep(uri, false);
                    // The entry is reset as after a successful delete, but no DELETED broadcast is
                    // sent in this branch.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            // True means the conditions held, not that the file is gone yet.
            return true;
        }

        return false;
    }

    // ---------------------------------------------------------------

    public AudioCacheService() {}

    // ---------------------------------------------------------------

    public final boolean queueDownload(final String uri) {
        // Same as download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Returns true when a download was started, was already pending, or the file is already on
     * disk; returns false when the map is missing, the uri is empty or there is no network.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {

        // Returns before the count is raised, so asking again for a pending uri leaves
        // activeDownloads unchanged.
        if (isPending(uri)) {
            // Ignore: a download has already been queued/started
            return true;
        }

        // We show a download indicator in the notification area...
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each exit below that does not start a download calls finishDownload to undo this.
        // Example: the count goes from 0 to 1, the file is found in cache, finishDownload brings
        // it back to 0 and the notification is removed.
        activeDownloads++;
        // Calling startForeground again with the same id updates the one notification instead of
        // adding another.
        startForeground(R.id.audio_download_notification, notification);

        // Note: We'll stop the foreground notification in
        // finishDownload()

        if (cache == null || uri == null || uri.length() == 0) {
            // A null map or an empty uri ends here after the count has been raised.
            finishDownload();
            return false;
        }

        // With overwrite set, the cache check is skipped and the file is fetched again.
        if (!overwrite) {
            // We need to first check if the uri is already cached,
            // as we may choose to skip the download
            if (cache.isCached(uri)) {
                // the uri is already in cache, check if it is still there
                String path = cache.getPath(uri);
                File cachedFile = new File(path);
                // The map may say cached while the file is gone from disk; in that case the code
                // falls through and downloads again.
                if (cachedFile.exists()) {
                    // The file is already in cache, skip download
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);

                    // Listeners get ALREADY_IN_CACHE with the uri and path instead of a DOWNLOADED
                    // broadcast.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.bradador.ggeneration.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // No download will happen, so autoplay fires here; a cancelled PendingIntent
                    // is ignored.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }

                    // Releases the count raised above before returning true.
                    finishDownload();
                    return true;
                }
                // Else, file has been removed from cache.
                // We need to update cache and download the file again...
            }
        }

        // If there's no network connection, there's nothing we can do
        if (!NetworkUtils.isConnected()) {
            // Ends with false; the entry's status is left as it was.
            finishDownload();
            return false;
        }

        // Update status to "queued"
        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        // Make sure the cache directory already exists
        File cacheDir = new File(cache.getCacheDir());
        // The result of mkdirs is ignored; an existing directory is fine.
        cacheDir.mkdirs();

        // Generate the path for the downloaded file
        String filePath = cache.generatePath(uri);
        // The path is stored before the downloader starts, so later broadcasts and the read on the
        // next lines see it.
        cache.setPath(uri, filePath);

        // Start the FileDownloader service
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", uri);
        // The path is read back from the map, so the downloader writes where the map expects the
        // file to be.
        serviceIntent.putExtra("com.bradador.ggeneration.extra.TO_PATH", cache.getPath(uri));
        serviceIntent.putExtra("com.bradador.ggeneration.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY", autoplay);
        // Tags the download with the file that is current now; when results come back, the
        // receiver compares this tag with currentFile to see whether the file was switched
        // meanwhile.
        serviceIntent.putExtra("com.bradador.ggeneration.extra.AUDIO_CACHE_FILENAME", currentFile);
        // The time the request was made, sent along with the download request.
        serviceIntent.putExtra("com.bradador.ggeneration.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            serviceIntent.putExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader is always sent false here; the overwrite argument of this method only
        // decides whether the cache check above is skipped.
        serviceIntent.putExtra("com.bradador.ggeneration.extra.OVERWRITE", false);

        // A list holding the single type text/html, sent to the downloader as unacceptable.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.bradador.ggeneration.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Enqueue the download
        startService(serviceIntent);

        // Mark the uri as "pending" (for the time the uri is queued or downloading)
        addPending(uri);

        // The count stays raised until a downloader or updater broadcast for this uri calls
        // finishDownload.
        return true;
    }

    /**
     * Asks the downloader to cancel a uri that is QUEUED or DOWNLOADING; the status is not changed
     * here, and the CANCELLED broadcast that comes back updates it and releases the count.
     */
    public final void cancelDownload(final String uri) {

        if (this.cache == null || uri == null || uri.length() == 0) {
            return;
        }
        // Read from the current map, so a download queued for a file that is no longer current is
        // cancelled only if this map has an entry in one of those two states.
        CacheItem.CacheStatus uriStatus = cache.getStatus(uri);

        // Note: A download may only be cancelled if its status
        // is either "queued" or "downloading".
        if ((uriStatus != CacheItem.CacheStatus.QUEUED) &&
            (uriStatus != CacheItem.CacheStatus.DOWNLOADING)) {
            return;
        }

        // Send cancel request
        Intent cancelIntent = new Intent("com.bradador.ggeneration.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", uri);
        cancelIntent.putExtra("com.bradador.ggeneration.extra.TIMESTAMP", System.currentTimeMillis());
        // Tagged with the current file, like the download request.
        cancelIntent.putExtra("com.bradador.ggeneration.extra.AUDIO_CACHE_FILENAME", currentFile);

        // Sent with startService to the running downloader rather than as a broadcast.
        startService(cancelIntent);
    }

    /**
     * Tells listeners that a save or load of the named file was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners that the named file's entries are now in the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners that uri now has its file at path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners that the file cached for uri at path has been deleted.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error naming the item, either a uri or a file, and carrying a message for display.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.bradador.ggeneration.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Asks the loader to load another file for merging into the current map, unless that name is
     * current or was marked not found earlier; the result returns through the loader receiver with
     * MERGE_AND_DELETE set.
     */
    public final void ensureLoaded(String fileName) {
        if (fileName.length() == 0) {
            return;
        }

        // Check if the fileName has not been found
        boolean notFound = false;
        SharedPreferences prefs = null;

        if (fileName.length() > 0) {
            prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        }
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + fileName, false);
        }

        // A name marked not found is never requested again, since no shown code clears that flag.
        if (notFound || fileName.equals(currentFile)) {
            // No need to load
            return;
        }

        // Start loading (merging and deleting)
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.bradador.ggeneration.extra.FILENAME", fileName);
        // loadingFile is not set for this request, so merge loads are not de-duplicated and do not
        // block loadFile.
        loadIntent.putExtra("com.bradador.ggeneration.extra.MERGE_AND_DELETE", true);

        // The loader is started with startService, the same way loadFile starts it.
        startService(loadIntent);
    }

    // ---------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles downloader broadcasts: current is true when the broadcast's file tag is the
         * current file, and otherwise a broadcast is acted on only if the current map already has
         * an entry for the uri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            final boolean current = (fileName != null) && fileName.equals(AudioCacheService.this.currentFile);

            if ("com.bradador.ggeneration.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String uri = intent.getStringExtra("com.bradador.ggeneration.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Entries for other files are acted on only if the current map also holds the
                    // uri.
                    if (current || cache.hasEntry(uri) ) {
                        final String path = intent.getStringExtra("com.bradador.ggeneration.extra.TO_PATH");

                        // Update status
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                        // Mark the uri as "pending"
                        addPending(uri);

                        // Broadcast downloading message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bradador.ggeneration.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.bradador.ggeneration.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // A finished download: the entry is marked to keep and DOWNLOADED, autoplay fires if
            // asked, and the count is released when this service was tracking it.
            if ("com.bradador.ggeneration.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String uri = intent.getStringExtra("com.bradador.ggeneration.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // Even when this is false, the step below still forwards the result for a file
                // that is not current.
                if (current || cache.hasEntry(uri)) {

                    final String path = intent.getStringExtra("com.bradador.ggeneration.extra.TO_PATH");

                    // The keep flag is set before the status, so a listener reacting to DOWNLOADED
                    // already sees the entry kept.
                    cache.setKeep(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    // Autoplay fires as soon as the file is on disk; a cancelled PendingIntent is
                    // ignored.
                    boolean autoplay = intent.getBooleanExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // Fire autoplay action now!
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before removePending, which would clear what isPending checks.
                    boolean tracked = current || isPending(uri);

                    removePending(uri);

                    // Notify interested listeners and, if this service was
                    // tracking the download, release it
                    broadcastDownloaded(uri, path);

                    // Only a tracked download lowers the count, so a broadcast for a download from
                    // elsewhere does not release one of this service's downloads.
                    if (tracked) {
                        finishDownload();
                    }
                }

                // For a file that is no longer current, the updater records the result in that
                // file's own cache, even when the current map was updated above.
                if (!current) {

                    // Need to update the corresponding cache
                    final String path = intent.getStringExtra("com.bradador.ggeneration.extra.TO_PATH");
                    // A null tag or path makes sendSetDownloaded return without starting the
                    // updater.
                    sendSetDownloaded(fileName, uri, path, intent);
                }

                // Ends handling of this broadcast, so none of the later action checks are tried.
                return;
            }

            // Progress only updates the notification; the map's progress value is not changed
            // here.
            if ("com.bradador.ggeneration.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.bradador.ggeneration.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                if (!current && !cache.hasEntry(uri)) {
                    // Ignore the uri
                }
                else {
                    // Both counts default to 0 when missing.
                    long progress = intent.getLongExtra("com.bradador.ggeneration.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.bradador.ggeneration.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.bradador.ggeneration.extra.TO_PATH");
                    // The notification shows only the last part of the target path.
                    String fName = (path != null) ? fileNameOf(path) : "";

                    // Byte counts are cast to int for the bar. Example: a total of 1048576 with
                    // 262144 received shows a bar one quarter full.
                    Notification notification = getNotificationBuilder().setContentText(fName)
                            .setProgress((int) total, (int) progress, false).build();

                    // Same id as startForeground, so this replaces the foreground notification
                    // instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            // Marks the entry CANCELLED and releases the count if this service was tracking the
            // download.
            if ("com.bradador.ggeneration.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.bradador.ggeneration.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                if (current || cache.hasEntry(uri)) {
                    // Update status to 'cancelled'
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    // The uri is removed from pending before the count is lowered, so a repeated
                    // CANCELLED for it finds nothing pending.
                    if (current || isPending(uri)) {

                        removePending(uri);

                        finishDownload();
                    }
                }
                return;
            }

            // Marks the entry ERROR, broadcasts the error and releases the count if the download
            // was tracked.
            if ("com.bradador.ggeneration.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.bradador.ggeneration.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                if (current || cache.hasEntry(uri)) {

                    // Update status to 'error'
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast names the uri; without one, the generic
                    // error with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast specific error message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bradador.ggeneration.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.bradador.ggeneration.extra.FILE", uri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast generic error
                        broadcastError();
                    }

                    // Handled like a cancel: the uri is removed from pending and the count is
                    // lowered.
                    if (current || isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles saver outcomes only for the name in savingFile; results for any other name are
         * ignored. Every matching outcome frees savingFile and then starts any waiting pendingFile
         * load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradador.ggeneration.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    // The save's start time, set only on SAVED, so a change made during the save or
                    // a cancelled or failed save leaves isChanged() true.
                    lastSaveTime = saveStartTime;

                    // Notify saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bradador.ggeneration.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared so that a later save of the same name is no longer dropped by
                    // startSaver.
                    savingFile = "";

                    // A load that was waiting for this save starts only once the save has ended.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Start loading
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime as it was, so isChanged() still reports the
            // changes.
            if ("com.bradador.ggeneration.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Start loading
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            // A failed save sends the generic error; lastSaveTime is unchanged, so a later
            // saveIfChanged tries again.
            if ("com.bradador.ggeneration.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Start loading
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader outcomes; results of merge loads are told apart by the MERGE_AND_DELETE
         * extra that ensureLoaded set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bradador.ggeneration.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge results are handled whether or not the file is in loadingFile.
                    if (intent.getBooleanExtra("com.bradador.ggeneration.extra.MERGE_AND_DELETE", false)) {
                        // Only when a registered map was found for the name is the change stamped
                        // and LOADED sent.
                        if (mergeAndDelete(fileName)) {
                            // Stamped so that the merged entries are saved on the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFile)) {
                        // Not a merge load: the loaded map takes in the one in use and becomes current
                        switchCurrent(fileName, true);
                        // A non-merge LOADED for a name that is no longer current does nothing.
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Stamped because the merged map may now differ from what is stored.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so a new load of this name may start afterwards.
                        loadingFile = "";
                    }
                }
                return;
            }
            // Only a cancel for the name being loaded is reported and clears loadingFile.
            if ("com.bradador.ggeneration.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile =  "";
                }
                return;
            }
            // For a merge load, the name is marked not found so ensureLoaded stops asking; for a
            // normal load, the missing file is reported as an error.
            if ("com.bradador.ggeneration.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
                if (intent.getBooleanExtra("com.bradador.ggeneration.extra.MERGE_AND_DELETE", false)) {
                    // markNotFound returns at once for a null or empty name.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    // Matched against loadingFile, as for CANCELLED.
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }

                return;
            }
            // Errors from merge loads are ignored; only a failed load of the name in loadingFile
            // is reported.
            if ("com.bradador.ggeneration.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
                if (!intent.getBooleanExtra("com.bradador.ggeneration.extra.MERGE_AND_DELETE", false)) {
                    // No merge (loading of (new) current file)
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }

            }
        }
    }

    // ---------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of the AudioCacheUpdater that sendSetDownloaded starts; a download is
         * released only when its key is still pending here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bradador.ggeneration.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.bradador.ggeneration.extra.KEY");
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.bradador.ggeneration.extra.PATH");

                    // Check for autoplay
                    final boolean autoplay = intent.getBooleanExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
                    // Autoplay fires here for downloads that finished while their file was not
                    // current; a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // Fire autoplay action now!
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a pending key also lowers the
                    // count.
                    if (AudioCacheService.this.isPending(key)) {
                        // If a download with the specified key is pending (i.e. queued
                        // or downloading), then we notify interested listeners
                        // about the downloaded file, and release the download...
                        removePending(key);

                        broadcastDownloaded(key, path);

                        finishDownload();
                    }
                    else {
                        // ...Otherwise, just notify interested listeners.
                        broadcastDownloaded(key, path);
                   }

                }
                return;
            }

            // A cancelled update releases a pending download without any broadcast; a key that is
            // not pending is ignored.
            if ("com.bradador.ggeneration.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.bradador.ggeneration.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                // If a download with the specified key is pending (i.e. queued
                // or downloading), then we want to dismiss the download...

                if (!AudioCacheService.this.isPending(key)) {
                    return;
                }
                removePending(key);

                finishDownload();
            }

            // Handled like CANCELLED: a pending key is released and no error broadcast is sent.
            if ("com.bradador.ggeneration.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.bradador.ggeneration.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                if (!AudioCacheService.this.isPending(key)) {
                    return;
                }
                removePending(key);

                finishDownload();
            }
        }

    }

    // ---------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Return true so that onRebind is called for new clients
        return true;
    }

    /**
     * Order matters: broadcastManager is needed by all the broadcasts, and the static network and
     * cache directory setup must happen before any map is used.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        /**** Local Broadcast Manager ****/

        broadcastManager = LocalBroadcastManager.getInstance(this);

        /***********************************/

        // The network checks and the download directory of the maps need a context
        NetworkUtils.init(this);
        // A static setting, shared by every map: the audio_cache folder inside the app's files
        // directory.
        AudioCacheMap.cacheDir = new File(getFilesDir(), "audio_cache").getPath();

        // Get the system's notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channel (for Android O and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, so the download notification makes no sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name,
                    importance);
            // Hidden from the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register notification channel
            notificationManager.createNotificationChannel(channel);
        }

        // If an AudioCache doesn't exist, create an empty one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // A fresh map with this service's delete callback replaces a missing map or the shared
            // EMPTY one.
            cache = new AudioCacheMap(deleteCallback);
        }

        // Set status change listener
        cache.statusListener = statusListener;

        // Register downloader receiver
        if (downloaderReceiver == null) {
            // One filter for all five downloader actions; the category must match the
            // CATEGORY_DEFAULT that the broadcasts carry.
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradador.ggeneration.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradador.ggeneration.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bradador.ggeneration.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradador.ggeneration.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Registered with the local manager, so only broadcasts sent inside this app reach
                // it.
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradador.ggeneration.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradador.ggeneration.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Reset so that no save is taken as already running.
                savingFile = "";
            }
        }

        // Register loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradador.ggeneration.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bradador.ggeneration.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradador.ggeneration.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Reset so that no load is taken as already running.
                loadingFile  = "";
            }
        }

        // Register updater receiver
        if (updaterReceiver == null) {
            // The three outcomes of AudioCacheUpdater.
            IntentFilter filter = new IntentFilter("com.bradador.ggeneration.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradador.ggeneration.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradador.ggeneration.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Registered last; from here on, all four receivers are active.
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onLowMemory() {
        // Nothing is released on low memory beyond the default handling.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Removing the task does not stop downloads, saves or loads here.
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Unregisters the receivers first so no results arrive during teardown, then saves the current
     * map if it changed, then detaches this instance's callbacks from the registered maps, which
     * stay in the static registry.
     */
    @Override
    public void onDestroy() {
        /**** Local Broadcast Manager ****/

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Cleared so that the saveIfChanged call below is not dropped as a repeat of an
            // unfinished save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        /***********************************/

        // Ensure cache is saved if changed
        saveIfChanged();

        // Stop using listener (to avoid broadcasting to receiver)
        if (cacheMaps != null) {
            // Maps of files used earlier keep this service's callbacks too.
            for (AudioCacheMap map : cacheMaps.values()) {
                // Only maps still using this instance's listener are detached; maps re-pointed to
                // another instance keep their callbacks.
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteCallback = null;
                }
            }
        }
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        // Set to null last, after saveIfChanged has used it; later calls to the accessor methods
        // then see no map.
        cache = null;

        // Call super implementation
        super.onDestroy();
    }

    /**
     * Runs one action per start intent; START and unknown actions do nothing, and START_NOT_STICKY
     * means the service is not restarted with a null intent after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent gives an empty action, which matches none of the branches.
        final String action = (intent != null) ? intent.getAction() : "";

        if (!"com.bradador.ggeneration.AudioCache.action.START".equals(action)) {
            // NOTE: Ignore START action

            if ("com.bradador.ggeneration.AudioCache.action.SAVE_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
                // Without a name, the current file is saved.
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }

                boolean changedOnly = intent.getBooleanExtra("com.bradador.ggeneration.extra.ONLY_IF_CHANGED", false);

                // With ONLY_IF_CHANGED set, the save happens only when there are changes not yet
                // saved.
                if (!changedOnly || isChanged()) {
                    saveFile(fileName);
                }
            }

            else if ("com.bradador.ggeneration.AudioCache.action.LOAD_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.ggeneration.extra.FILENAME");
                // Without a name, the current file is reloaded; loadFile drops the request if that
                // name is already loading.
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }

                loadFile(fileName);
            }

            else if ("com.bradador.ggeneration.AudioCache.action.SET_ITEM".equals(action)) {
                // Not handled
            }

            else if ("com.bradador.ggeneration.AudioCache.action.DOWNLOAD".equals(action)) {
                // The same extras that download() takes as arguments.
                String uri = intent.getStringExtra("com.bradador.ggeneration.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.bradador.ggeneration.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.bradador.ggeneration.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.ggeneration.extra.AUTOPLAY_INTENT");

                // The boolean result is dropped; outcomes reach callers through the broadcasts.
                download(uri, overwrite, autoplay, autoplayIntent);
            }

            else if ("com.bradador.ggeneration.AudioCache.action.DELETE".equals(action)) {
                // A missing uri makes deleteCached return false.
                String uri = intent.getStringExtra("com.bradador.ggeneration.extra.FROM_URI");

                deleteCached(uri);
            }

        }

        // The same value is returned for every action.
        return Service.START_NOT_STICKY;
    }

    // -----------------------------------------------------------

    private CacheEventSink.StatusListener statusListener = new StatusListener() {

        // Listener given to every map this service uses; each change is stamped for saving,
        // broadcast as STATUS_CHANGE and passed to the private listener.
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {

            // Note: We assume that every status change coming from
            // the cacheMap requires saving and re-broadcasting.

            // Mark the timestamp of the status change
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            Intent broadcastIntent = new Intent();
            // The status is sent by its enum name, so receivers compare it with CacheStatus names.
            broadcastIntent.setAction("com.bradador.ggeneration.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bradador.ggeneration.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.bradador.ggeneration.extra.FILE", uri);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Called after the broadcast has been sent.
            if (listener != null) {
                // Notify private listener
                listener.onStatusChanged(uri, status);
            }
        }
    };

    // -----------------------------------------------------------


}
