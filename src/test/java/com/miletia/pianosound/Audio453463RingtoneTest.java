/*
 * Drives the ringtone, notification-sound and alarm items of a row's context menu on the
 * Audio453463 screen through each permission step. Each test starts from a saved two-row playlist,
 * opened through AppHost. The test stands in for the system: it switches the write-settings
 * app-op, answers the storage permission request and delivers activity results. Success is judged
 * by the default sound URI in system settings becoming non-null, and refusal by no service having
 * been started.
 */
package com.miletia.pianosound;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Setting a track as a sound from a row's context menu, through the permission steps; the host
 * (this test) answers for the write-settings screen and the permission dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio453463RingtoneTest {
    /**
     * One host per test; its screen is started in open and torn down in close.
     */
    private final AppHost host = new AppHost();
    private Audio453463 screen;

    @Before
    public void open() throws IOException {
        // As in SetRingtoneServiceTest: this app (target SDK 28) has legacy storage, which
        // Robolectric's fake MediaStore doesn't know, so MediaStore inserts are only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio453463/playlist_0";
        builder.items = new ArrayList<>();
        // Row 0 is a bundled asset and row 1 a live stream; the tests choose by row index, so this
        // order matters.
        builder.items.add(AppHost.item("piano_c.ogg", "Middle C", AudioItem.Type.ASSET));
        builder.items.add(AppHost.item("http://127.0.0.1:9/live", "Radio", AudioItem.Type.LIVE_STREAM));
        builder.timestamp = System.currentTimeMillis();
        // Saved under the file name the screen loads at start, so it has to be written before
        // host.start.
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "Audio453463_playlist.json");
        screen = host.start();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void withoutWriteSettingsTheUserConfirmsAndGrantsFirst() {
        // First attempt: write-settings is denied while storage is granted, so only the
        // write-settings confirmation stands in the way.
        setCanWriteSettings(false);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Declining the confirmation; even a later RESULT_OK with request code 50 and the op
        // allowed must not start any service.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setCanWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Second attempt, with the op denied again: accepting starts the system write-settings
        // screen for result, aimed at this app's package.
        setCanWriteSettings(false);
        host.chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.miletia.pianosound", settings.getDataString());
        setCanWriteSettings(true);
        // Delivering that screen's result with the op now allowed lets the screen go on and set
        // the ringtone.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        awaitDefaultSound(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void withoutStorageThePermissionIsAskedAndTheAnswerDecides() {
        // Storage is never granted in this test, so choosing the alarm item goes straight to the
        // system permission request.
        host.chooseFromContextMenu(0, R.string.audio_context_menu_alarm_sound);
        // A denial must leave no service started; the next request, granted, sets the alarm sound.
        answerStoragePermission(PERMISSION_DENIED);
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.chooseFromContextMenu(0, R.string.audio_context_menu_alarm_sound);
        answerStoragePermission(PERMISSION_GRANTED);
        awaitDefaultSound(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefused() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        String label = screen.getString(R.string.notification_sound);
        // Row 1 is the live stream; the toast names the kind of sound, here the notification
        // label.
        host.chooseFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, label), ShadowToast.getTextOfLatestToast());
        // With storage unmounted, even the bundled asset is refused, with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.chooseFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, label),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /** The system's permission dialog, answered. */
    private void answerStoragePermission(int answer) {
        // A runtime permission request shows up as an activity started for result that carries the
        // asked names. Answering it with names and grant results in the result intent is how the
        // screen receives the user's answer.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
    }

    private void awaitDefaultSound(int type) {
        // Default sound URIs are read back from system settings; null means nothing has been set
        // for that type yet.
        host.services.await("the default sound set",
                () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
    }

    private void setCanWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for a denied write-settings op for this app's uid and package;
        // MODE_ALLOWED for a granted one.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
