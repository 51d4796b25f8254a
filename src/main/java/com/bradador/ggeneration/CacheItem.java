/*
 * Plain mutable record of one cached uri, starting as status NONE, not kept, with an empty path
 * and zero progress.
 */
package com.bradador.ggeneration;

/**
 * One entry of an AudioCacheMap: the download state of a uri and the file it was saved to.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheStatus status = CacheStatus.NONE;
    // true while the downloaded file is kept in the cache
    public boolean keep;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
