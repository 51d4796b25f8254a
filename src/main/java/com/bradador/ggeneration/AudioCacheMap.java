/*
 * Keeps a CacheItem per uri with path, status, keep flag and progress, and persists them as one
 * JSON object. Setters create an entry on first use through entry; getters return defaults for
 * unknown uris without adding one. setStatus and setKeep notify statusListener after the lock is
 * released. save and load round-trip the map through an AtomicFile in the app's files dir, and
 * generatePath names download files by a SHA-1 hash of the uri.
 */
package com.bradador.ggeneration;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, by uri. Used from the main thread and from workers, so every
 * access holds the map's lock. Status and keep changes are reported to statusListener.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * One shared instance built with a null delete callback; any write to it is seen by every
     * holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Directory of the downloaded files, set by AudioCacheService.onCreate.
    static String cacheDir = "";

    /**
     * Not guarded by the lock; fireStatusChanged reads it once into a local.
     */
    public CacheEventSink.StatusListener statusListener;
    public FileDeleteCallback deleteCallback;

    /**
     * Guarded by this map's monitor; entry and every reader run under it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri yields CacheItem.empty() and is not added, so reads never grow the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    // Downloaded and kept; the status may have moved on since (READY, PLAYING...).
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An entry with keep true but an empty path still counts as not cached.
        return item != null && item.keep && item.path.length() > 0;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        // No listener call, so a path change alone is not reported.
        entry(uri).path = path;
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        // The write is locked but the listener is called after the lock is released, so other
        // threads can use the map while it runs.
        synchronized (this) {
            entry(uri).status = status;
        }
        fireStatusChanged(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        // Not reported to the listener, unlike status and keep changes.
        entry(uri).progress = progress;
    }

    public void setKeep(String uri, boolean keep) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = entry(uri);
            // Returning here skips the event when nothing changed; entry has already created the
            // entry for an unknown uri.
            if (item.keep == keep) {
                return;
            }
            item.keep = keep;
            // Read under the lock so the event carries the status current at the change.
            status = item.status;
        }
        // Reported too, so the change is saved.
        fireStatusChanged(uri, status);
    }

    // Copies the other map's entries into this one; the other map's entries win.
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copying under other's lock and then writing under this one means the two locks are
            // never held together, so two maps merging into each other at once cannot deadlock.
            // The copy holds the same CacheItem objects, so both maps share them afterwards, and
            // no events fire.
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public String getCacheDir() {
        return cacheDir;
    }

    // The same uri always gets the same file in the cache directory.
    public String generatePath(String uri) {
        // For a uri ending in a.mp3 the extension is mp3 and the name is the 40-digit hash plus
        // .mp3; with no extension the name is just the hash.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = sha1(uri) + ((extension.length() > 0) ? "." + extension : "");
        return new File(getCacheDir(), name).getPath();
    }

    /**
     * Writes the map to the app's files dir under fileName, the format load reads.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // startWrite writes to a side file; finishWrite replaces the old file only on success, and
        // failWrite drops the partial data so the previous save stays readable.
        FileOutputStream out = file.startWrite();
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("keep", item.keep)
                        .put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            file.failWrite(out);
            // JSON and write errors both reach the caller as IOException.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that save wrote; FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // readFully throws FileNotFoundException when nothing was saved. It is not caught
            // here, so AudioCacheLoader can tell it apart from a corrupt file.
            JSONObject json = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                // valueOf throws IllegalArgumentException for a name not in CacheStatus; it is
                // caught below with the JSON errors.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.keep = entry.getBoolean("keep");
                item.progress = entry.getInt("progress");
                // Entries go straight into items without entry or events, and the new map is not
                // yet shared, so no lock is taken.
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Callers must hold the lock. A missing uri gets a fresh CacheItem stored and returned, so
     * later setters update that same object.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void fireStatusChanged(String uri, CacheItem.CacheStatus status) {
        // Read once into a local so that statusListener changing between the null check and the
        // call cannot cause a null dereference.
        CacheEventSink.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, e.g. byte 10 gives 0a and byte -1
            // gives ff, so SHA-1's 20 bytes give 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
