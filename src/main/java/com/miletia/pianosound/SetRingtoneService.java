/*
 * Runs on the IntentService's worker thread, one request at a time. onHandleIntent reads the
 * track, its asset folder and the ringtone type from the intent. copyTrack writes the sound file
 * to external storage, register adds it to MediaStore, and RingtoneManager makes it the default.
 * Any step that returns null or throws IOException or SecurityException leaves the result as
 * ERROR, and one local broadcast reports the outcome either way.
 */
package com.miletia.pianosound;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link IntentService} that makes a track the default ringtone, notification sound or alarm
 * sound: it copies the track into the public folder of that kind of sound on external storage,
 * registers the copy with MediaStore and sets it with RingtoneManager, then broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.miletia.pianosound.SetRingtoneService" +
            ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.miletia.pianosound.SetRingtoneService" +
            ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.miletia.pianosound.SetRingtoneService" +
            ".RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.miletia.pianosound" +
            ".SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.miletia.pianosound.SetRingtoneService" +
            ".ERROR";

    /**
     * Names the audio cache this service asks AudioCacheService for when the track is not a
     * bundled asset.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as the failure and changes only after the default is set, so every early exit
        // reports ERROR.
        String action = BROADCAST_ERROR;
        try {
            File file = copyTrack(item, audioFolder, type);
            if (file != null) {
                Uri uri = register(file, item, type);
                if (uri != null) {
                    // Throws SecurityException when the write-settings permission is not granted.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        // LocalBroadcastManager matches intent filters, so a receiver's filter must list the
        // default category to get this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the bundled asset, or the file the audio cache holds for a remote item, into the
     * public folder of the type, under the last segment of the item's uri. Returns null when the
     * cache holds no file for the item.
     */
    private File copyTrack(AudioItem item, String audioFolder, int type) throws IOException {
        InputStream in;
        // Assets live under audioFolder with the item's uri as the file name; for example, folder
        // piano and uri etude.mp3 open piano/etude.mp3.
        if (item.isAsset()) {
            in = getAssets().open(audioFolder + "/" + item.uri);
        } else {
            AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
            if (cache == null || !cache.isCached(item.uri)) {
                return null;
            }
            File cached = new File(cache.getPath(item.uri));
            if (!cached.exists()) {
                return null;
            }
            in = new FileInputStream(cached);
        }

        File folder = Environment.getExternalStoragePublicDirectory(getFolderName(type));
        // The result is ignored; if the folder still does not exist, opening the output throws
        // IOException and the request ends as ERROR.
        folder.mkdirs();
        // A track whose uri ends in etude.mp3 becomes etude.mp3 in that folder, overwriting any
        // copy left by an earlier request.
        File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
        // Both streams close when copying ends or throws, including the input opened above.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Adds the file to MediaStore as the type's kind of sound, in place of any earlier entry for
     * the same path, and returns its content uri.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is the text after the last dot, so etude.mp3 gives mp3; for a name with no
        // dot, lastIndexOf returns -1 and the whole name is used.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removing any entry for this path first keeps repeated requests for the same track from
        // leaving several MediaStore rows.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});
        // A null result from a failed insert makes onHandleIntent report ERROR.
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * Any type other than notification or alarm, the phone ringtone included, maps to the
     * ringtones folder.
     */
    private static String getFolderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
