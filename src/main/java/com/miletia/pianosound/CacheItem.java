/*
 * Describes one cached download. The copy constructor duplicates every field, and setPath keeps
 * fileName in step with path so the two always agree.
 */
package com.miletia.pianosound;

import java.io.File;

/**
 * One entry of the audio download cache: a remote uri, the local file it is downloaded to, its
 * status, whether it is kept (requested), its size and the playback position reached.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri = "";
    public String path = "";
    // The file's name inside the cache directory.
    public String fileName = "";
    public Status status = Status.NONE;
    // The persistent flag: a download sets it, a delete clears it, and only items without it are
    // dropped when the cache is full.
    public boolean requested;
    public long size;
    public int playbackPosition;

    /**
     * The new item has empty path and fileName, status NONE, no requested flag, and size and
     * position 0.
     */
    CacheItem(String uri) {
        this.uri = uri;
    }

    CacheItem(CacheItem item) {
        uri = item.uri;
        // Goes through setPath, so fileName is derived again from the copied path instead of being
        // copied.
        setPath(item.path);
        status = item.status;
        requested = item.requested;
        size = item.size;
        playbackPosition = item.playbackPosition;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }

    final void setPath(String path) {
        this.path = path;
        // Takes the last path segment: a path of /data/cache/a.mp3 gives the fileName a.mp3.
        fileName = new File(path).getName();
    }
}
