/*
 * Records a finished download in a cache that may not be loaded. It finds the map by name, falls
 * back to reading its file or to an empty map, records the item, writes the file, and broadcasts
 * the outcome with every extra of the request copied back. Like AudioCacheSaver, it goes to the
 * foreground in onStartCommand with the same notification id and content, so both services show
 * one notification.
 */
package com.miletia.pianosound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground IntentService that records a download in a cache file other than the current one.
 * Its one action, SET_DOWNLOADED, marks KEY downloaded and persistent at PATH, with the file's
 * size, in the cache AUDIO_CACHE_FILENAME (the map registered under that name, else the one read
 * from its file, else a new one) and saves that file; it answers SAVED or ERROR with the extras it
 * was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "com.miletia.pianosound.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.miletia.pianosound.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.miletia.pianosound.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.miletia.pianosound.extra.KEY";
    private static final String EXTRA_PATH = "com.miletia.pianosound.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;

        try {
            // A registered map is changed in place, so code already holding it sees the new item
            // without reloading.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error; the item starts a new cache. Any other read
                    // failure falls through to ERROR, and nothing is written.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The path and the persistent flag are set before setSize, which also sets the status.
            // The status listener therefore sees an item that isCached already accepts, and the
            // flag keeps the item out of eviction.
            cache.setPath(key, path);
            cache.setPersistent(key, true);
            // File.length gives 0 for a path that does not exist, so such a file is still recorded
            // as downloaded, with size 0.
            cache.setSize(key, new File(path).length(), CacheItem.Status.DOWNLOADED);
            cache.write(this, fileName);
            result = BROADCAST_SAVED;
        } catch (IOException | IllegalArgumentException e) {
            // Answered with ERROR.
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including KEY and PATH, so a receiver knows
        // which item the answer is for.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
