/*
 * Checks AudioService playback against Robolectric's media player shadow. The service is bound
 * once, and a two-track asset playlist is set on it. Each step starts the service with an action
 * and then advances the main looper's clock, so positions and track ends follow from the 3000 ms
 * duration and 200 ms prepare time. A receiver records every broadcast in order as its last word
 * and extra.
 */
package com.miletia.pianosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.miletia.pianosound.audio.action.";
    private static final String EXTRA = "com.miletia.pianosound.extra.";
    /**
     * No request is made to this address: makeTheRemoteTrackFail makes the shadow player throw an
     * IOException on this source.
     */
    private static final String REMOTE = "http://127.0.0.1:9/missing.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /** The broadcasts, each as its last word and its extra: "STATE_CHANGED Playing". */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndListen() {
        // The host's part: every source lasts 3 s and takes 0.2 s to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 200));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.miletia.pianosound.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the part after the last dot, e.g. "STATE_CHANGED".
                String name = action.substring(action.lastIndexOf('.') + 1);
                Object extra = null;
                // If several of these extras were present, the later key in the list would win; a
                // broadcast with none records "null".
                for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION",
                        "TRACK_INDEX", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(EXTRA + key)) {
                        extra = intent.getExtras().get(EXTRA + key);
                    }
                }
                broadcasts.add(name + " " + extra);
            }
        }, filter);

        Intent bind = new Intent(ACTION + "START", null, app, AudioService.class);
        // Lets the host hand out the service's binder for this intent, so bindService can connect.
        host.bindable(bind);
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service, which the tests then call directly.
                service = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the queued connection callback, so service is set before setPlaylist uses it.
        shadowOf(Looper.getMainLooper()).idle();

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio453463/playlist_0";
        builder.items = new ArrayList<>();
        builder.items.add(AppHost.item("piano_c.ogg", "Middle C", AudioItem.Type.ASSET));
        builder.items.add(AppHost.item("piano_e.ogg", "E Above Middle C", AudioItem.Type.ASSET));
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    @After
    public void destroy() {
        host.destroy(AudioService.class);
    }

    /** Starts the service with the action, then lets the time pass. */
    private void send(String action, int trackIndex, long milliseconds) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        app.startService(intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        host.runStartedServices();
        // Advancing the shadow clock moves the player's position and fires any prepare or
        // completion due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void playsPausesResumesChangesTracksAndStops() {
        // PLAY track 1 for 1200 ms: preparing takes 200 ms and playing 1000 ms, so the position is
        // 1000.
        send("PLAY", 1, 1200);
        assertEquals("[TRACK_CHANGED 1, NOW_PLAYING_TEXT_CHANGED E Above Middle C, "
                + "STATE_CHANGED Preparing, STATE_CHANGED Playing]", broadcasts.toString());
        assertEquals("E Above Middle C", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertEquals(1000, service.getCurrentPosition());

        // While paused, the 500 ms pass without moving the position.
        send("PAUSE", -1, 500);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(1000, service.getCurrentPosition());
        broadcasts.clear();
        // Resuming the same track broadcasts only the state change; 500 ms more brings the
        // position to 1500.
        send("PLAY", 1, 500);
        assertEquals("[STATE_CHANGED Playing]", broadcasts.toString());
        assertEquals(1500, service.getCurrentPosition());

        send("PREVIOUS", -1, 300);
        assertEquals("Middle C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send("NEXT", -1, 300);
        assertEquals("E Above Middle C", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());

        send("STOP", -1, 0);
        assertEquals("STATE_CHANGED Stopped", broadcasts.get(broadcasts.size() - 1));
        assertFalse(service.hasTrack());
        // With no track, the position reads as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theLastTrackEndsAsTheRepeatModeSays() {
        // The track ends at 3200 ms (200 to prepare plus 3000 to play). It is the last one and no
        // repeat is set, so playback stops.
        send("PLAY", 1, 3500);
        assertEquals(AudioService.State.Stopped, service.getState());

        playlist.repeatMode = Playlist.Repeat.ONE_TRACK;
        // The track ends at 3200 ms and starts again. A further 200 ms to prepare and 100 ms of
        // play give the position of 100.
        send("PLAY", 1, 3500);
        assertEquals("E Above Middle C", service.getCurrentItem().title);
        assertEquals(100, service.getCurrentPosition());

        playlist.repeatMode = Playlist.Repeat.ALL_TRACKS;
        // The track runs out about 2900 ms later; ALL_TRACKS then wraps to track 0, which is
        // playing by 3200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertEquals("Middle C", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private void makeTheRemoteTrackFail() {
        // Preparing this data source will throw, as a refused connection would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        playlist.items.set(0, AppHost.item(REMOTE, "Remote", AudioItem.Type.REMOTE_FILE));
    }

    @Test
    public void aSourceThatFailsToPrepareIsAnErrorOnceTheRetriesAreSpent() {
        makeTheRemoteTrackFail();
        send("PLAY", 0, 2500);
        // After 2500 ms the service is still preparing and has broadcast no error, so failed
        // prepares are being retried.
        assertEquals(AudioService.State.Preparing, service.getState());
        assertFalse(broadcasts.toString().contains("ERROR"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A second later the retries are spent: the service broadcasts Stopped and then the error
        // with the track's title.
        assertEquals("ERROR Unable to play Remote", broadcasts.get(broadcasts.size() - 1));
        assertEquals("STATE_CHANGED Stopped", broadcasts.get(broadcasts.size() - 2));
    }

    @Test
    public void aRemoteTrackThatTheAudioCacheHoldsIsPlayedFromItsFile() throws IOException {
        makeTheRemoteTrackFail();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // The cached file stands in for the failing uri, so playback must come from the file, not
        // the network.
        cache.setPath(REMOTE, File.createTempFile("cached", ".mp3").getPath());
        cache.setPersistent(REMOTE, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            send("PLAY", 0, 300);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            // Clears the static registry so the cache does not reach other tests.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }
}
