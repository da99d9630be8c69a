/*
 * Loads a saved audio cache off the main thread. IntentService handles one intent at a time on its
 * worker. Each intent's file is read into a map, the map is registered with AudioCacheService
 * under the file name, and the outcome is told by local broadcast. MERGE_AND_DELETE is not acted
 * on here; it is only passed back for the receiver to decide.
 */
package com.miletia.pianosound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that reads the app's cache file FILENAME into a new cache map, registers it
 * under that name (AudioCacheService.putCache), and answers LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.miletia.pianosound.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.miletia.pianosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.miletia.pianosound.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.miletia.pianosound.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.miletia.pianosound.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        try {
            // putCache is reached only when read returns, so a failed load registers nothing here.
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            result = BROADCAST_ERROR;
        }

        Intent resultIntent = new Intent(result);
        // The category lets receivers whose IntentFilter names CATEGORY_DEFAULT match the answer.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
