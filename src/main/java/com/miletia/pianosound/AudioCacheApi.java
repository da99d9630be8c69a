/*
 * Declares the callback through which an AudioCacheMap reports each change of a cached uri's
 * status.
 */
package com.miletia.pianosound;

/**
 * What the audio download cache offers its clients: for now, the listener that hears each change
 * of an item's status.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
