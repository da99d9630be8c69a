/*
 * Keeps a record for each uri of one cache file (path, status, persistent flag, size and playback
 * position) in an access-ordered LinkedHashMap, so the first entry is the least recently used.
 * Every setter goes through item(), which creates a missing entry through put(), so setting
 * anything on a new uri can evict an old entry and delete its file. read and write convert the map
 * to and from tab-separated text, and mergeFrom copies another map in. Methods lock on the map
 * itself; setStatus tells its listener only after leaving the lock.
 */
package com.miletia.pianosound;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one audio cache file, by uri, kept in memory. It holds at most maxItems: past that
 * the least recently used item that is not persistent is dropped and its downloaded file deleted.
 * The downloaded files live in one folder on external storage. In its file (in the app's files)
 * the map is plain text, one item a line.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String deletePath, boolean result);
    }

    /**
     * With maxItems 0, each put after the first drops an older non-persistent item. This map
     * therefore keeps at most one non-persistent item, plus any persistent ones.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxItems;
    // In access order: the least recently used item comes first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map that write saved in the app's file fileName; a FileNotFoundException tells that
     * there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The new map has no delete listener. If the file has more lines than the default size,
        // the oldest non-persistent entries are evicted while loading and their files are deleted
        // without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line whose last field is empty
                // still splits into six parts. An empty path also stays in place as its own field.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6)
                    throw new IOException("Bad cache line: " + line);
                CacheItem item = new CacheItem(fields[0]);
                item.setPath(fields[1]);
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.requested = Boolean.parseBoolean(fields[3]);
                item.size = Long.parseLong(fields[4]);
                item.playbackPosition = Integer.parseInt(fields[5]);
                // Lines were written least recently used first, so putting them in file order
                // rebuilds the same access order.
                map.put(item);
            }
        }
        return map;
    }

    /**
     * Saves the items to the app's file fileName, least recently used first, one a line: uri,
     * path, status, persistent flag, size and playback position, separated by tabs.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the whole file. Iterating values() does not change the access
        // order.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
            for (CacheItem item : items.values()) {
                // The field order here must match the indexes read uses: uri 0, path 1, status 2,
                // persistent 3, size 4, position 5.
                writer.write(item.uri + '\t' + item.path + '\t' + item.status.name() + '\t' + item.requested
                        + '\t' + item.size + '\t' + item.playbackPosition + '\n');
            }
        }
    }

    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "PianoSound/audio_cache").getPath();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An unknown uri gets CacheItem.empty() rather than null and is not added, so a lookup never
     * evicts anything.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the item has a downloaded file: it has a path and is persistent or downloaded.
     * Whether the file is still there is for the caller to see.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A persistent item counts as cached before its status says downloaded, as long as it has
        // a non-empty path.
        return item != null && item.path.length() > 0
                && (item.requested || item.status == CacheItem.Status.DOWNLOADED);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The listener is copied to a local and called after the lock is released, so the listener
     * never runs under this map's lock.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public synchronized void setPersistent(String uri, boolean persistent) {
        item(uri).requested = persistent;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).setPath(path);
    }

    /**
     * The path in the cache directory to download uri to: its last path segment, made safe for a
     * file name, after a hash of the whole uri so that two uris ending alike do not share a file.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null)
            name = "";
        // Example: a uri ending in "my song.mp3" becomes the uri's hash in hex, then
        // "_my_song.mp3". Every character outside letters, digits, dot, underscore and hyphen
        // turns into an underscore.
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setSize(String uri, long size) {
        item(uri).size = size;
    }

    /**
     * Size and status are set under two separate locks, one after the other, so the status
     * listener is told after the size is already stored.
     */
    public void setSize(String uri, long size, CacheItem.Status status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    public synchronized void setPlaybackPosition(String uri, int position) {
        item(uri).playbackPosition = position;
    }

    /**
     * Copies every item of other into this map, over an item of the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Items are copied under other's lock and put under this one, never holding both at once.
        // Two maps merging into each other at the same time therefore cannot block each other.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values())
                copies.add(new CacheItem(item));
        }
        synchronized (this) {
            for (CacheItem item : copies)
                put(item);
        }
    }

    /**
     * Callers must hold the lock. A new item counts as most recently used and may cause an
     * eviction.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            put(item);
        }
        return item;
    }

    /**
     * Adds the item; past maxItems, drops the least recently used non-persistent item other than
     * this one, deletes its file and tells the delete listener.
     */
    private void put(CacheItem item) {
        items.put(item.uri, item);
        if (items.size() <= maxItems)
            return;
        Iterator<CacheItem> iterator = items.values().iterator();
        while (iterator.hasNext()) {
            CacheItem old = iterator.next();
            // The new item is never its own victim and persistent items are never evicted. If
            // every other item is persistent, the map stays above maxItems.
            if (!old.requested && old != item) {
                iterator.remove();
                File file = new File(old.path);
                if (old.path.length() > 0 && file.exists()) {
                    boolean result = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(old.uri, old.path, result);
                }
                // At most one item is dropped per put. The delete listener is told only when there
                // was a file on disk to delete.
                return;
            }
        }
    }
}
