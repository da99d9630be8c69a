/*
 * Writes a registered cache map back to its file on the IntentService worker thread, looking the
 * map up by name in AudioCacheService and reporting by local broadcast. onStartCommand puts the
 * service in the foreground before each intent is queued, using the notification built here, which
 * AudioCacheUpdater shares. A name with no registered map gets ERROR without touching the file.
 */
package com.miletia.pianosound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground IntentService that saves the cache map registered under FILENAME (see
 * AudioCacheService.putCache) to the app's file of that name, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.miletia.pianosound.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.miletia.pianosound.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.miletia.pianosound.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the services writing cache files show while they run in the
     * foreground, on AudioCacheService's channel.
     */
    static Notification getNotification(Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls with the same notification from
        // alerting again. The title reuses the channel's name string.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, getNotification(this));
        // super queues the intent for onHandleIntent on the worker thread; IntentService stops
        // itself once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = BROADCAST_ERROR;

        if (cache != null) {
            try {
                // write holds the map's lock, so the map can't change partway through the file.
                cache.write(this, fileName);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                // Answered with ERROR.
            }
        }

        // The answer carries the file name so a receiver can tell saves of different caches apart.
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
