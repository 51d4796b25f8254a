/*
 * Lets a screen name the cache file that is current and, through StatusListener, hear status
 * changes of a uri.
 */
package com.bradador.ggeneration;

/**
 * The audio cache as the screens hold it: the cache file that is current.
 */
public interface CacheEventSink {

    void setCurrentFile(String fileName);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
