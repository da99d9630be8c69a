package com.miletia.pianosound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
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
    private static final String PREFIX = "com.miletia.pianosound.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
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
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setAs(String uri, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Middle C";
        builder.type = AudioItem.Type.ASSET;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", builder.build())
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        int count = broadcasts.size();
        host.await("a broadcast", () -> broadcasts.size() > count);
    }

    @Test
    public void setsEachKindOfSoundFromABundledTrack() throws Exception {
        byte[] asset = app.getAssets().open("audio/piano_c.ogg").readAllBytes();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < types.length; i++) {
            setAs("piano_c.ogg", types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]),
                    "piano_c.ogg");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            // The default points to the MediaStore entry made for the copy, flagged as its kind.
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(i);
            ContentValues values = insert.getContentValues();
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags) {
                assertEquals(flag.equals(flags[i]), values.getAsBoolean(flag));
            }
            assertEquals(insert.getUri() + "/" + (i + 1),
                    Settings.System.getString(app.getContentResolver(), settings[i]));
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        setAs("missing.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
