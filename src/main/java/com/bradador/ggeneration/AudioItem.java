/*
 * Holds one playlist track and decides where it plays from: the type tells whether the uri names
 * an asset, a local file, a downloadable URL or a live stream, and for anything but an asset
 * getCachedFile looks the uri up in the shared cache map. Items travel between components as
 * Parcelables; writeToParcel writes seven fields in a fixed order that CREATOR reads back in the
 * same order.
 */
package com.bradador.ggeneration;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Parsed from the words of the track_types arrays: asset, file, remote, live.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Trims and upper-cases with a fixed locale, so " remote" maps to REMOTE whatever the
         * device locale is; a word that names no constant makes valueOf throw
         * IllegalArgumentException.
         */
        static TrackType parse(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A stand-in that matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Where an asset item lies in the assets: in the playlist's folder, or at its uri without one. */
    String getAssetPath(String folder) {
        // A null or empty folder both mean no prefix: folder "music" with uri "a.mp3" gives
        // "music/a.mp3", while a null folder gives "a.mp3".
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /** The file that the shared audio cache (the one every screen makes current) holds for this item, or null. */
    String getCachedFile() {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Null both when no map is registered under that name and when the map does not report the
        // uri as cached.
        return cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
    }

    /**
     * Anything other than a local track: a remote file or a live stream.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /**
     * A remote file, which can be downloaded to the cache; a live stream cannot.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isSameTrack(AudioItem other) {
        // Both uri and title must match; a null uri never matches, not even another null one,
        // while two null titles count as equal.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by name, so CREATOR's valueOf depends on the enum constant names
        // staying as they are.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
