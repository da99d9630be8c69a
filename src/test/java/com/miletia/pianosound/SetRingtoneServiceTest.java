/*
 * Drives SetRingtoneService the way the screen does: it starts the service with an AudioItem, an
 * asset folder and a RingtoneManager type as extras, then waits through ServiceHost for a local
 * broadcast. A receiver records each broadcast action without its prefix, so a run leaves
 * "RINGTONE_SET" or "ERROR" in the broadcasts list. The tests then check the copied file in the
 * public external folder, the MediaStore row inserted for it and the Settings.System default that
 * points at that row.
 */
package com.miletia.pianosound;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService, started by intent as the screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions share this prefix; the receiver strips it off.
     */
    private static final String PREFIX = "com.miletia.pianosound.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled in arrival order; JUnit makes a new test instance for each test, so the list starts
     * empty every time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Robolectric's fake MediaStore takes the caller for a scoped-storage app, which may not
        // set _data; this app (target SDK 28) has legacy storage, so the inserts are only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, the action ending in RINGTONE_SET is stored as "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setAs(String uri, AudioItem.Type itemType, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.type = itemType;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", builder.build())
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Under Robolectric, startService only records the intent and the service runs inside
        // await, so the count read here cannot already include this call's broadcast.
        int count = broadcasts.size();
        host.await("a broadcast", () -> broadcasts.size() > count);
    }

    private static File copy(String folder, String name) {
        // The path where the service is expected to put its copy: the public external directory
        // for that folder, plus the file name.
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    @Test
    public void setsEachKindOfSoundFromABundledTrack() throws Exception {
        // The bundled bytes are the reference each copy must equal.
        byte[] asset = app.getAssets().open("audio/piano_c.ogg").readAllBytes();
        // These four arrays line up by index: for example, index 1 pairs TYPE_NOTIFICATION with
        // the Notifications folder, the notification_sound setting and IS_NOTIFICATION.
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] settings = {"ringtone", "notification_sound", "alarm_alert"};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < types.length; i++) {
            setAs("piano_c.ogg", AudioItem.Type.ASSET, types[i]);
            assertEquals("RINGTONE_SET", broadcasts.get(i));
            File file = copy(folders[i], "piano_c.ogg");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            // The default points to the MediaStore entry made for the copy, flagged as its kind.
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(i);
            ContentValues values = insert.getContentValues();
            assertEquals(file.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags) {
                // Exactly one kind flag is true: the one for this call's type.
                assertEquals(flag.equals(flags[i]), values.getAsBoolean(flag));
            }
            // The expected default is the insert URI plus the row number in call order, for
            // example "/3" for the alarm.
            assertEquals(insert.getUri() + "/" + (i + 1),
                    Settings.System.getString(app.getContentResolver(), settings[i]));
        }
    }

    @Test
    public void aRemoteTrackComesFromTheAudioCacheAndOneWithNothingToCopyIsAnError()
            throws Exception {
        String uri = "http://127.0.0.1/tones/bell.mp3";
        // No cache has been put yet, so this first remote request is expected to end in ERROR.
        setAs(uri, AudioItem.Type.REMOTE_FILE, TYPE_ALARM);
        File cached = File.createTempFile("cached", ".mp3");
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(uri, cached.getPath());
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        AudioCacheService.putCache("audio_cache.dat", cache);
        // With the cached path marked DOWNLOADED, the same request now copies the cached file.
        setAs(uri, AudioItem.Type.REMOTE_FILE, TYPE_ALARM);
        // A missing asset leaves nothing to copy and gives ERROR.
        setAs("missing.ogg", AudioItem.Type.ASSET, TYPE_ALARM);
        // The cache is cleared before the assertions run, so a failed assertion cannot skip the
        // reset.
        AudioCacheService.putCache("audio_cache.dat", null);
        assertEquals(List.of("ERROR", "RINGTONE_SET", "ERROR"), broadcasts);
        // The copy is named after the last segment of the URI (bell.mp3) and holds the cached
        // bytes.
        assertArrayEquals(new byte[]{1, 2, 3},
                Files.readAllBytes(copy("Alarms", "bell.mp3").toPath()));
    }
}
