/*
 * Holds one screen's tracks with their repeat and shuffle settings, builds them from resource
 * string arrays through PlaylistExpander, and saves and restores them as JSON through
 * PlaylistLoader. Navigation goes through advance and previous, which both call step. In SHUFFLE
 * mode step walks the shuffled order list and maps each position back to an item index; otherwise
 * positions are the indices themselves. The shuffled order is not saved, so after a load step
 * builds a fresh one on first use. Playlists are compared by owner and storage key, not by their
 * items.
 */
package com.bradador.ggeneration;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen. Item indices never move: shuffle keeps a play order beside the items,
 * and the current index always names an item (-1 for none).
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistOrigin {AUTOMATIC}

    /**
     * MANUAL: the user asked for the next track. TRACK_ENDED: the player finished the current one,
     * which ONE_TRACK repeats.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    /** The owner activity's class name. */
    public String id;
    /** The storage key, "AudioNNNNNN/playlist_907239_798737_NNNNNN". */
    public String name;
    /** Folder of the asset tracks; "" when they sit at the top of the assets. */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    /** What the player is doing with this playlist; screens store its name(). */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the items were built; a re-save keeps it, so the saved playlist still ages. */
    public long timestamp;

    /**
     * This is the list the constructor receives; build passes a copy of the expander's list, so a
     * built playlist owns its items.
     */
    private final List<AudioItem> items;
    /** The shuffled play order (item indices), made by shuffle(); null until then. */
    private List<Integer> order;
    /**
     * Starts at -1. setCurrentIndex accepts any value, and the readers check it with isValidIndex,
     * so an out-of-range index reads as no current track.
     */
    private int currentIndex = -1;

    /**
     * Called by PlaylistExpander.build and PlaylistLoader.getPlaylist.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /**
     * Expandable when both the track types and the track files arrays exist and hold items.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        try {
            Resources resources = context.getResources();
            // Both arrays must be non-empty. A missing resource id makes getStringArray throw
            // NotFoundException, which is read here as not expandable.
            return resources.getStringArray(typesRes).length > 0 && resources.getStringArray(filesRes).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Called before a playlist is handed to the playback service. A playlist holds no state
     * outside its instances, so there is nothing to settle.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Validity is checked first, so with no current track (-1) no row matches.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack, and the first match wins when a track appears twice; the
            // result is -1 when the track is absent.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The items and the current index stay where they are.
     */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        // Every index appears once, e.g. 3 items may give [2, 0, 1]. Rebuilding drops the old
        // order, so a call during play changes what comes next but not the current track.
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. At the end it wraps unless repeat is OFF; ONE_TRACK
     * keeps the track when it ended by itself. Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds the track only when a valid current track ended by itself. A manual skip
        // steps on and wraps at the end, as ALL_TRACKS does.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order, wrapping at the start unless repeat is OFF.
     */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        // The order is built lazily and rebuilt when the item count no longer matches it, so
        // positionOf and order.get always see a permutation of the current indices.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) {
            shuffle();
        }
        // The next position is the current track's position plus the direction. With no current
        // track, a forward step starts at position 0 and a backward step at the last position.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + direction : (direction > 0 ? 0 : items.size() - 1);
        if (position < 0 || position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Wraps under ALL_TRACKS or ONE_TRACK: with 3 items, position 3 becomes 0 and -1
            // becomes 2. Under OFF the index stays unchanged and the method returns false.
            position = (position + items.size()) % items.size();
        }
        // Maps the position back to an item index. With order [2, 0, 1] and current item 0,
        // positionOf gives 1, a forward step gives position 2, and the new current item is 1.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
        return true;
    }

    private int positionOf(int index) {
        // A linear search of the order. Callers pass only valid indices, and step's check
        // guarantees the order holds every one of them.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * The same screen's playlist: same owner and storage key. other may be null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Items and play order are ignored, so a rebuilt or reloaded playlist of the same screen
        // still counts as the same.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /**
     * The very same playlist object.
     */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /**
     * The same playlist in the same play order, so it needs no shuffle of its own.
     */
    public boolean hasSameOrder(Playlist other) {
        // Both orders must exist and match item for item; a playlist that was never shuffled has a
        // null order and matches only itself.
        return this == other || (isSamePlaylist(other) && order != null && order.equals(other.order));
    }

    /**
     * Builds a playlist from the four parallel string arrays of a screen. A manager expands on
     * its worker thread and may cancel between items.
     */
    public static class PlaylistExpander {
        /** Becomes Playlist.name. */
        public String path;
        /** Becomes Playlist.id. */
        public String ownerClassName;
        public String folder = "";
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel may come from a different thread than the one expanding; the
         * loop rereads the flag before every item.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            path = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // All four arrays are read before any item is made; expand states the rule for their
            // lengths.
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // The arrays are parallel: titles, descriptions and trackTypes need at least
            // files.length entries, and index i of each makes item i. A cancel stops the loop
            // before the next item and keeps the items already made.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
            }
            // running goes false after both a finished and a cancelled pass; isCancelled tells the
            // two apart.
            running = false;
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // A cancelled expander yields no partial playlist, even when every item was made.
            if (cancelled) {
                return null;
            }
            // The items are copied, so the playlist does not share the expander's list. The
            // timestamp is the moment of build.
            Playlist playlist = new Playlist(ownerClassName, path, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only before the first expand call, and false from then on, even after a cancel.
            return !started;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. load() reads the file and its
     * saved time; getPlaylist() then hands out the playlist. Setting cancelMode to CANCEL stops a
     * running load.
     */
    public static class PlaylistLoader {
        public enum CancelMode {NONE, CANCEL}

        /**
         * Volatile because another thread sets CANCEL while load runs; the read loop checks it
         * before each chunk.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The saved time of the loaded file, in ms. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a load that was not cancelled; getPlaylist reads it, so it needs such a load
         * first.
         */
        private JSONObject json;
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Set on a JSON or value error in load, getPlaylist or save, and never cleared.
         */
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * save writes the playlist passed here. With the no-argument form, only load and
         * getPlaylist have something to work on.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it cannot be
         * read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Cancel is checked before each 8 KB read. Once it is set, the bytes read so far
                // are dropped, and json and timestamp keep their earlier values.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // The saved time is read here, before getPlaylist, so a caller can judge the
                    // file's age without building the playlist. A file without it fails with a
                    // JSONException.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
                // Wrapped in an IOException so callers handle one exception type. A missing file
                // arrives as FileNotFoundException from openFileInput and does not set failed.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Fields missing from the file come back null, because save's put drops null
                    // values. An unknown or missing type name throws, and the load fails.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
                p.folder = json.optString("folder", "");
                // valueOf throws IllegalArgumentException for a name the enum lacks; it is caught
                // below together with JSON errors and also sets failed.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                // currentIndex is taken as saved, without a range check; in SHUFFLE mode step
                // rebuilds the play order on first use.
                p.currentIndex = json.getInt("currentIndex");
                // The saved time is kept, so a re-save of this playlist carries the original build
                // time.
                p.timestamp = timestamp;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                JSONArray array = new JSONArray();
                // Reads the outer class's private item list directly; a nested class is allowed
                // to.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                // Writes every field that getPlaylist reads back, except the shuffled order.
                JSONObject o = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("timestamp", playlist.timestamp)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("origin", playlist.origin.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // The JSON is built before the file is opened, so a JSON error leaves any existing
                // file untouched. MODE_PRIVATE replaces an earlier file of that name, and the
                // stream is closed even when the write fails.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
            }
        }
    }
}
