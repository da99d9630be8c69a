/*
 * Runs an Android service that keeps an in-memory map of audio cache items keyed by source URI,
 * starts separate downloader, loader, saver and updater services, and reacts to their local
 * broadcasts. Maps are kept per cache file name in a static map so the saver and later instances
 * reach the same object, while the fields cache and currentFileName mark the active one. A
 * download raises a foreground counter and adds its URI to a pending set. Each handled completion
 * lowers the counter, and at zero the map is saved if it changed and the notification is removed.
 */
package com.miletia.pianosound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating item queries and updates to the active map. Each
 * delegating method checks the map for null first, because closeCache and onDestroy set it to
 * null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Private memory cache shared by all service instances.
    private static Map<String, AudioCacheMap> caches;

    // Default size of memory cache.
    static int getDefaultCacheSize() {
        // Passed as the first constructor argument each time a fresh AudioCacheMap is built: in
        // the field initializer, in onCreate and in switchCache.
        return 1024;
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts,
     * which onCreate registers. A broadcast is acted on only when it names the current cache file
     * or when its URI is already in the active map. A DOWNLOADED for another cache file is also
     * forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.miletia.pianosound.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache file that is active now,
            // because download() stamps currentFileName into this same extra. If the file is
            // switched in between, or the name is null, this is false.
            boolean currentCache = fileName != null && fileName.equals(currentFileName);
            // Set only when this instance counted the download in foregroundCount, so only those
            // completions lower the counter.
            boolean handled = false;

            if ("com.miletia.pianosound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.pianosound.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.pianosound.extra.TO_PATH");

                        // The URI is recorded as pending before the rebroadcast, so isPending is
                        // already true when the matching DOWNLOADED, CANCELLED or ERROR arrives. A
                        // second add of the same URI keeps a single entry, since the set holds no
                        // duplicates.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);

                        // Clients get the progress start under the AudioCache action, with the
                        // same source URI and target path the downloader reported.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.miletia.pianosound.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.miletia.pianosound.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.miletia.pianosound.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }

                return;
            }

            if ("com.miletia.pianosound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.pianosound.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.miletia.pianosound.extra.TO_PATH");

                        cache.setPersistent(fromUri, true);    // Downloaded items should stay in the cache.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent travels from download() through the
                        // downloader's broadcast. A cancelled PendingIntent is ignored, so the
                        // bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.miletia.pianosound.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.pianosound.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }

                        // Must be computed before the URI is removed from pendingDownloads just
                        // below, because isPending reads that set.
                        handled = currentCache || isPending(fromUri);

                        // The set is dropped once empty and addPending creates it again; isPending
                        // treats a null set as nothing pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two started downloads give foregroundCount 2. The first handled
                        // DOWNLOADED brings it to 1 and keeps the notification. The second brings
                        // it to 0, which saves the map if dirty and removes the notification with
                        // stopForeground(true). Clamping at zero keeps an extra completion from
                        // leaving the count negative.
                        if (handled) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!currentCache) {    // Downloaded for another cache file, let the updater record it there.
                        final String toPath = intent.getStringExtra("com.miletia.pianosound.extra.TO_PATH");

                        // The updater is started only when the cache file name, source URI and
                        // target path are all non-empty.
                        if (fileName == null || fileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())
                            return;

                        // The updater records the download in the named cache file rather than in
                        // the active map. Its SAVED, CANCELLED and ERROR broadcasts are handled by
                        // AudioCacheUpdaterReceiver.
                        Intent updaterIntent = new Intent("com.miletia.pianosound.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) { // Pass extras along to Updater.
                            // All of the downloader's extras are copied, including the autoplay
                            // ones. The three puts below then set the file name, key and path
                            // explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        // Also make sure these 3 extras are added.
                        updaterIntent.putExtra("com.miletia.pianosound.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.miletia.pianosound.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.miletia.pianosound.extra.PATH", toPath);

                        // Starts the updater as a foreground service. On Android O and later, the
                        // started service must then call startForeground within the platform's
                        // time limit.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

                return;
            }

            if ("com.miletia.pianosound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.pianosound.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        // Both values default to 0 when the extra is missing. They are cast to int
                        // for setProgress below.
                        long progressBytes = intent.getLongExtra("com.miletia.pianosound.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.miletia.pianosound.extra.TOTAL_BYTES", 0);
                        String notificationTitle = "";
                        String toPath = intent.getStringExtra("com.miletia.pianosound.extra.TO_PATH");

                        // The notification text is the file name part of the target path. For
                        // x/a.mp3 the last '/' is at index 1, so substring(2) gives a.mp3. A
                        // backslash is tried only when there is no '/', and a path with neither is
                        // shown whole.
                        if (toPath != null) {
                            notificationTitle = toPath;

                            int index = notificationTitle.lastIndexOf('/');
                            if (index < 0)
                                index = notificationTitle.lastIndexOf('\\');

                            if (index >= 0)
                                notificationTitle = notificationTitle.substring(index + 1);
                        }

                        // Reuses the single builder, so the title, icon and flags stay the same.
                        // setOnlyAlertOnce keeps repeated progress updates from alerting again.
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posts under the same id that startForeground used, so the foreground
                        // notification's content is replaced in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            // Unlike DOWNLOADED, a cancel neither marks the item persistent nor sends an
            // AudioCache broadcast from this branch.
            if ("com.miletia.pianosound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.pianosound.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // handled is computed before the pending entry is removed, in the same
                        // order as for DOWNLOADED. Here the removal itself also happens only when
                        // handled.
                        handled = currentCache || isPending(fromUri);

                        if (handled) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                return;
            }

            if ("com.miletia.pianosound.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.pianosound.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.miletia.pianosound.extra.ERROR_MESSAGE");

                        // A non-empty message is forwarded in the FILE extra of an AudioCache
                        // ERROR. Without a message, broadcastError sends an empty FILE instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.miletia.pianosound.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.miletia.pianosound.extra.FILE", errorMessage);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        handled = currentCache || isPending(fromUri);

                        if (handled) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished under another cache file; the KEY
     * extra is the source URI. Only a URI still pending here lowers foregroundCount, so results
     * for downloads this instance never counted leave the counter alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.pianosound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String currentUri = intent.getStringExtra("com.miletia.pianosound.extra.KEY");

                if (currentUri != null && currentUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.miletia.pianosound.extra.PATH");

                    // Autoplay is fired from the updater's result, because a download for another
                    // cache file skips the autoplay step on the downloader path's current-cache
                    // branch.
                    if (intent.getBooleanExtra("com.miletia.pianosound.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.pianosound.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }

                    // Clients get a DOWNLOADED broadcast either way. Only a pending URI also
                    // clears its pending entry and lowers the counter.
                    if (isPending(currentUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(currentUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(currentUri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(currentUri, toPath);
                    }
                }

                return;
            }

            // A cancel or error from the updater sends nothing to clients. It only releases the
            // pending entry and the foreground count.
            if ("com.miletia.pianosound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.pianosound.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.miletia.pianosound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.pianosound.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED for currentFileName makes that map active through
     * switchCache. A MERGE_AND_DELETE result instead folds the active map into an old file's map
     * and removes the old file. Non-merge CANCELLED, FILE_NOT_FOUND and ERROR results are acted on
     * only for the name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miletia.pianosound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.miletia.pianosound.extra.MERGE_AND_DELETE", false)) {
                        // Merging & deleting an old file that is not the current cache.
                        boolean merged = false;

                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Proceeds only when the old file's map is in the shared static map.
                            // Otherwise merged stays false and nothing is broadcast.
                            AudioCacheMap oldCache = getCache(fileName);

                            if (oldCache != null) {
                                oldCache.deleteListener = deleteCallback;
                                oldCache.statusListener = statusListener;

                                // The old map takes in the active map's items, then replaces it
                                // and is stored under the current file name. The current file
                                // thereby keeps the merged content.
                                if (oldCache != cache && cache != null) {
                                    oldCache.mergeFrom(cache);
                                }

                                cache = oldCache;
                                putCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask and is not
                                // waited on.
                                File deleteFile = getFileStreamPath(fileName);
                                String deleteFilePath = deleteFile.getAbsolutePath();

                                if (deleteFile.exists()) {
                                    FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                            // The result is ignored.
                                        }
                                    });

                                    delTask.execute(deleteFilePath);
                                }

                                // Stored in shared preferences, so isNotFound reports the old file
                                // as gone even after the service is recreated.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0
                                        && caches != null) {
                                    // Removes only the old name's entry; the merged map object
                                    // stays reachable under the current file name.
                                    caches.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Moving lastUpdateTime makes isDirty true, so the merged map is
                            // written by the next saveCurrentIfChanged.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Valid cache file found.
                        switchCache(fileName, true);

                        // Once the queued name has loaded, it no longer has to wait for a save to
                        // finish.
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Clearing loadingFileName lets startLoader accept the same name again
                        // later.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.miletia.pianosound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");
                // A cancel for a name that is not the one loading is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.miletia.pianosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");

                // For a merge, a missing old file is only recorded and no error reaches clients.
                if (intent.getBooleanExtra("com.miletia.pianosound.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.miletia.pianosound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");

                // Errors while loading a merge file are dropped; only a normal load that matches
                // loadingFileName reports ERROR.
                if (!intent.getBooleanExtra("com.miletia.pianosound.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the name in savingFileName. Each of SAVED, CANCELLED and ERROR
     * clears savingFileName and then starts the loader for queuedFileName when that is non-empty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miletia.pianosound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Example: an update at 1000 followed by a save recorded at 1500 gives 1000 >
                    // 1500, which is false, so isDirty stays false until the next update.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.miletia.pianosound.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.miletia.pianosound.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader clears queuedFileName itself when it starts this name. The
                        // next line also covers the case where startLoader skipped because the
                        // same name was already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.miletia.pianosound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.miletia.pianosound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Given to every map the service builds or adopts. It receives a source URI, the deleted path
     * and whether the delete succeeded, and turns them into a DELETED broadcast or an ERROR
     * carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        public void onDeleted(String fromUri, String deletePath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, deletePath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, deletePath));
            }
        }
    };

    /**
     * Attached as the active map's statusListener. Each call counts as a change by moving
     * lastUpdateTime, then broadcasts STATUS_CHANGE with the status name in STATUS and the URI in
     * FILE, and forwards the call to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        public void onStatusChanged(final String uri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.miletia.pianosound.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miletia.pianosound.extra.STATUS", status.name());
            intent.putExtra("com.miletia.pianosound.extra.FILE", uri);

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Stores the map in the static map under fileName before starting the saver, which receives
     * only the name in its intent. Comparing against savingFileName keeps a second save of the
     * same name from starting while one is running, and the saver's broadcasts clear it. A null
     * map or an empty name does nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            saverIntent.putExtra("com.miletia.pianosound.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // Combined static & object methods after this point.
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for a null or empty name, and before any map has been stored.
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            result = caches.get(fileName);
        }
        return result;
    }

    /**
     * Creates the static map on first use. A null cache removes the entry instead of storing it,
     * since ConcurrentHashMap rejects null values.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(fileName, cache);
                else
                    caches.remove(fileName);
            }
        }
    }


    /**
     * Sets a flag under the key notfound_ plus the name in the service's private preferences; for
     * x.cache the key is notfound_x.cache. apply writes it in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the key that markNotFound writes and returns false when the name was never marked.
     * fileName must not be null, because its length is read first.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    // Object member variables.
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the active map belongs to, or empty for none. download() sends it
     * with each request so results can be matched back.
     */
    String currentFileName = "";
    /**
     * Name given to the running loader, or empty when none is running. It is null until onCreate
     * sets it to empty.
     */
    String loadingFileName;
    /**
     * Name given to the running saver, or empty when none is running; startSaving and the saver
     * receiver compare against it.
     */
    private String savingFileName;
    /**
     * Name of a load to start once the running save ends; the saver receiver reads it and clears
     * it.
     */
    private String queuedFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs this instance started or saw start downloading that have not yet finished; null when
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of counted downloads still holding the foreground notification; it never goes below
     * zero.
     */
    private int foregroundCount;
    /**
     * Clock time in milliseconds of the last change to the map; isDirty compares it with
     * lastSaveTime.
     */
    private long lastUpdateTime;
    private long lastSaveTime;

    /*
        Internal member methods.
     */

    final void saveCache(String fileName) {
        // Saves the active map under fileName, which need not be currentFileName.
        startSaving(fileName, cache);
    }

    /**
     * Lets go of the current map, if it is fileName's, and of its listeners, as onDestroy does. The
     * map stays in the shared static map, where the saver finds it.
     */
    final void closeCache(String fileName) {
        if (cache != null && fileName != null && fileName.equals(currentFileName)) {
            cache.statusListener = null;
            cache.deleteListener = null;
            cache = null;
            currentFileName = "";
        }
    }

    /**
     * When no map is known for fileName, a fresh one becomes active and the loader is started to
     * fill it; markCurrent does not matter on that branch. Otherwise the known map takes both
     * listeners and, when markCurrent is set, takes in the current map's items before replacing
     * it. In both cases currentFileName is set last.
     */
    final void switchCache(String fileName, boolean markCurrent) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            startLoader(fileName);
        }
        else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;

            if (markCurrent && cache != null) {
                if (newCache != cache) {
                    // Carry the current cache's items over into the new one.
                    newCache.mergeFrom(cache);
                }
            }

            cache = newCache;
        }
        currentFileName = fileName;
    }

    final void startLoader(String fileName) {
        // A name equal to loadingFileName is skipped, so the same file is not loaded twice at
        // once. loadingFileName is set before the loader is started.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.miletia.pianosound.extra.FILENAME", fileName);
            loadingFileName = fileName;

            startService(loaderIntent);

            // Just in case a queued fileName arrived but it is the same as the most recent loading.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * False for a null URI, or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Tells clients that the file was already present, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pianosound.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.pianosound.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.pianosound.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished download from both the downloader path and the updater path, with the
     * source URI and target path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pianosound.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.pianosound.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.pianosound.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge, with the loaded file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pianosound.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.pianosound.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves; FILENAME names the file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pianosound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.pianosound.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the deleted file's path in the TO_PATH extra, the same key the download broadcasts
     * use for the target.
     */
    final void broadcastDeleted(String fromUri, String deletePath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pianosound.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.pianosound.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.pianosound.extra.TO_PATH", deletePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that are not tied to a
     * specific item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pianosound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.pianosound.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, it carries a message and the item's URI.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.pianosound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.pianosound.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.miletia.pianosound.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves under currentFileName only when isDirty. With an empty current name, startSaving does
     * nothing.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            startSaving(currentFileName, cache);
        }
    }

    /*
        Private member methods.
     */

    private boolean isDirty() {
        // Example: a status change at 5000 after a save at 4000 gives 5000 > 4000, so the map is
        // dirty. Both fields start at 0, so nothing is dirty before the first update.
        return lastUpdateTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Its audio_cache channel id matches the channel that onCreate
        // creates on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Each call counts one more user of the foreground state. A repeated startForeground with
        // the same id only replaces the notification, so the count decides when stopForeground
        // runs.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPending(String fromUri) {
        // Creates the set on first use, after it was dropped for being empty.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /*
        Public member methods.
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Stored on NetworkUtils before any download can call NetworkUtils.isNetworkAvailable.
        NetworkUtils.applicationContext = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on. Low importance, with no lights, vibration or badge,
        // keeps progress updates quiet, and the channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced here only when it is null
        // or the shared EMPTY_CACHE.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        cache.statusListener = statusListener;

        // Each receiver is registered once per instance on the local bus. The filters require
        // CATEGORY_DEFAULT, so senders must add it, as this service's own broadcasts do.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pianosound.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.miletia.pianosound.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miletia.pianosound.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miletia.pianosound.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miletia.pianosound.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pianosound.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.miletia.pianosound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miletia.pianosound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty, and the saver receiver compares result names against it.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pianosound.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.miletia.pianosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miletia.pianosound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miletia.pianosound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pianosound.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.miletia.pianosound.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miletia.pianosound.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        int result = START_NOT_STICKY;

        String action = intent.getAction();
        if (action.equals("com.miletia.pianosound.AudioCache.action.START")) {
            // Do nothing. Simple start.
        }
        else if (action.equals("com.miletia.pianosound.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to the active file. If both are empty the name stays null
            // or empty, and startSaving ignores it.
            String cacheFileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }

            // See if there is an only if changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miletia.pianosound.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped while lastUpdateTime is not later than
            // lastSaveTime.
            if (!onlyIfChanged || isDirty()) {
                saveCache(cacheFileName);
            }
        }
        else if (action.equals("com.miletia.pianosound.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.miletia.pianosound.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }
            // The loader's LOADED result switches maps only when its name equals currentFileName.
            startLoader(cacheFileName);
        }
        else if (action.equals("com.miletia.pianosound.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.miletia.pianosound.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto download()'s parameters, and the return value is not
            // used here.
            download(intent.getStringExtra("com.miletia.pianosound.extra.FROM_URI"),
                    intent.getBooleanExtra("com.miletia.pianosound.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.miletia.pianosound.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.miletia.pianosound.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.miletia.pianosound.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.miletia.pianosound.extra.FROM_URI"));
        }

        return result;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the map is released below, so no later result
        // reaches the map through them.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts the save before the map is released. startSaving has already stored the map in
        // the static map, so the saver still reaches it after cache is set to null.
        saveCurrentIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * This and the other setters do nothing while no map is active.
     */
    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setItemSizeStatus(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSize(fromUri, size, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Returns true whenever the item is cached, even when its path is empty. The delete result
     * arrives later as DELETED or as an ERROR message. When the file is already missing, the item
     * is only reset to non-persistent and READY.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                // On success the item is reset the same way as in the branch below
                                // for a file that is already gone, and clients are told of the
                                // deletion.
                                if (result) {
                                    cache.setPersistent(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        fileTask.execute(path);
                    } else {
                        cache.setPersistent(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean downloadSimple(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false for a null map, a null or empty URI, or no network.
     */
    public final boolean download(String fromUri, boolean overwrite,
                                  boolean autoPlay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPending(fromUri)) {
            // Already downloading.
            result = true;
        }
        else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // A cached entry counts only while its file still exists; otherwise the file is
                // downloaded again.
                if (!overwrite && cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        result = true;
                    }
                }

                // Only download when the file is not already in the cache.
                if (!result) {
                    // With no network nothing is queued and false is returned.
                    if (NetworkUtils.isNetworkAvailable()) {
                        // Not cached...or Overwrite is true.
                        // Start Downloading
                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                        File cacheDir = new File(cache.getDirectory());
                        cacheDir.mkdirs(); // Make sure directory exists.

                        // createPath builds the target path, which is stored on the item and then
                        // read back for the TO_PATH extra.
                        String filePath = cache.createPath(fromUri);

                        Intent fds = new Intent(this, FileDownloader.class);

                        cache.setPath(fromUri, filePath);

                        fds.putExtra("com.miletia.pianosound.extra.FROM_URI", fromUri);
                        fds.putExtra("com.miletia.pianosound.extra.TO_PATH", cache.getPath(fromUri));
                        fds.putExtra("com.miletia.pianosound.extra.ACCEPT_HEADER", "audio/*");
                        fds.putExtra("com.miletia.pianosound.extra.AUTOPLAY", autoPlay);
                        // The active file name goes out with the request and comes back in the
                        // downloader's broadcasts, where FileDownloaderReceiver compares it with
                        // currentFileName.
                        fds.putExtra("com.miletia.pianosound.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        fds.putExtra("com.miletia.pianosound.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            fds.putExtra("com.miletia.pianosound.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // Overwrite has already been handled above.
                        fds.putExtra("com.miletia.pianosound.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                        unacceptableMimeTypes.add("text/html");
                        fds.putStringArrayListExtra("com.miletia.pianosound.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        // The foreground counter goes up for each download started. Each DOWNLOADED,
                        // CANCELLED or ERROR that is handled brings it back down. When it reaches zero,
                        // the cache is saved if dirty and the notification is removed.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());

                        // The URI is added to the pending set once the downloader is started.
                        // Repeat calls then return true at the isPending check, and the
                        // DOWNLOADING broadcast's addPending leaves one entry.
                        startService(fds);

                        addPending(fromUri);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    public final boolean hasItem(String fromUri) {
        if (cache != null)
            return cache.hasItem(fromUri);
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active; the other getters fall
     * back to false or an empty string.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean isItemCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    public final String getItemPath(String fromUri) {
        if (cache != null)
            return cache.getPath(fromUri);
        return "";
    }

    public final String getItemName(String fromUri) {
        if (cache != null)
            return cache.getName(fromUri);
        return "";
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cache != null)
            result = cache.getDirectory();
        return result;
    }

    public final void setItemPersistent(String fromUri, boolean persistent) {
        if (cache != null)
            cache.setPersistent(fromUri, persistent);
    }

    /**
     * The path of the file fileName in the cache directory.
     */
    public final String getFilePath(String fileName) {
        // Uses the static AudioCacheMap.getDirectory, so it works even when no map is active.
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * Stores the playback position on the item; it marks the cache changed, so it is saved with it.
     */
    public final void setPlaybackPosition(String fromUri, int position) {
        if (cache != null) {
            cache.setPlaybackPosition(fromUri, position);
            // lastUpdateTime is moved here directly, which makes isDirty true for the next
            // conditional save.
            lastUpdateTime = System.currentTimeMillis();
        }
    }
}
