/*
 * Drives Audio453463_PlaylistManager as an IntentService by sending it action intents and
 * recording the local broadcasts it answers with. outcome turns each answer into its action name
 * plus any status, such as "PLAYLIST_NOT_LOADED STALE". The manager shares its playlist through
 * the static current playlist, which tests set before a save or expand and read after a load. It
 * also stores its last status, read back with getStoredStatus. sendWithCancel stalls the manager's
 * worker, so a CANCEL arrives before the job it ends.
 */
package com.miletia.pianosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio453463_PlaylistManagerTest {
    /**
     * Action and broadcast names carry the Audio453463 segment; the extra keys in EXTRA do not.
     */
    private static final String PREFIX = "com.miletia.pianosound.Audio453463.PlaylistManager.";
    private static final String EXTRA = "com.miletia.pianosound.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // A filter matches only when it holds every category of the intent, so adding the default
        // one also lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Registered on the same application the manager runs in; broadcasts are appended in the
        // order they are received.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent request(String action, String filename) {
        // An explicit component and no data, so only the action and the extras steer the manager.
        Intent intent = new Intent(PREFIX + "action." + action, null, app,
                Audio453463_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandRequest() {
        // The expand works on the playlist set here, a template holding only an id and a
        // timestamp.
        Audio453463_PlaylistManager.setCurrentPlaylist(playlist(0));
        // The resource arrays name the bundled tracks; SAVE_AFTER_EXPANDING makes one request
        // answer with both an EXPANDED and a SAVED broadcast.
        return request("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio453463_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio453463_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio453463_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio453463_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlist(long timestamp) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio453463/playlist_0";
        builder.timestamp = timestamp;
        return builder.build();
    }

    /** Sends the request and waits for the broadcast that answers it. */
    private Intent send(Intent request) {
        // Counted before the start, so earlier broadcasts cannot satisfy the wait; the answer is
        // taken as the last one received.
        int expected = broadcasts.size() + 1;
        app.startService(request);
        host.await("an answer", () -> broadcasts.size() >= expected);
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String outcome(Intent broadcast) {
        String action = broadcast.getAction().substring((PREFIX + "broadcast.").length());
        String status = broadcast.getStringExtra(EXTRA + "STATUS");
        // For example, a ...broadcast.ERROR action with status ERROR_SAVING gives "ERROR
        // ERROR_SAVING"; with no status, only the action name is given.
        return (status == null) ? action : action + " " + status;
    }

    @Test
    public void expandBuildsThePlaylistFromTheResourcesAndSavesIt() throws Exception {
        // A player on the playlist gets the expanded instance, not the template it was built from.
        Intent expand = expandRequest();
        AudioService player = host.get(AudioService.class);
        player.setPlaylist(Audio453463_PlaylistManager.getCurrentPlaylist());
        app.startService(expand);
        // Exactly two broadcasts: expanded first, saved second.
        host.await("saved", () -> broadcasts.size() == 2);
        assertEquals("PLAYLIST_EXPANDED", outcome(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED", outcome(broadcasts.get(1)));
        assertEquals(PlaylistStatus.SAVED, Audio453463_PlaylistManager.getStoredStatus(app));
        assertSame(Audio453463_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());

        // Written in the app's files directory under the request's file name.
        File file = new File(app.getFilesDir(), "expanded.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        JSONArray items = json.getJSONArray("items");
        String[] titles = app.getResources().getStringArray(R.array.Audio453463_track_titles);
        String[] descriptions = app.getResources().getStringArray(
                R.array.Audio453463_track_descriptions);
        assertEquals(3, items.length());
        for (int i = 0; i < 3; i++) {
            JSONObject item = items.getJSONObject(i);
            assertEquals(titles[i], item.getString("title"));
            assertEquals(descriptions[i], item.getString("description"));
            assertEquals("ASSET", item.getString("type"));
        }
        assertEquals("piano_c.ogg", items.getJSONObject(0).getString("uri"));
        assertEquals("audio", json.getString("audioFolder"));
    }

    @Test
    public void loadGivesBackTheSavedPlaylistWhileItIsYoungerThanTheAge() {
        // Ten minutes old: 600000 ms before now.
        Playlist saved = playlist(System.currentTimeMillis() - 600000L);
        saved.items = PlaylistTest.playlist("p", 4, Playlist.Repeat.OFF).items;
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.Repeat.ALL_TRACKS;
        // Shuffled after the mode is set, so there is a shuffle order to compare after the load.
        saved.shuffle();
        Audio453463_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED", outcome(send(request("SAVE", "saved.json"))));

        // Cleared so the playlist read after loading can only come from the file.
        Audio453463_PlaylistManager.setCurrentPlaylist(null);
        Intent load = request("LOAD", "saved.json");
        // A one-hour limit of 3600000 ms admits the ten-minute-old file.
        assertEquals("PLAYLIST_LOADED", outcome(send(load.putExtra(EXTRA + "MAX_AGE_MILLISECS",
                3600000L))));
        Playlist loaded = Audio453463_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.Repeat.ALL_TRACKS,
                saved.id, saved.timestamp), Arrays.asList(loaded.shuffleMode, loaded.repeatMode,
                loaded.id, loaded.timestamp));

        // putExtra on the same intent replaces the limit: one minute is under ten, so STALE. A
        // limit of 0 loads again, so zero sets no limit.
        assertEquals("PLAYLIST_NOT_LOADED STALE", outcome(send(load.putExtra(
                EXTRA + "MAX_AGE_MILLISECS", 60000L))));
        assertEquals("PLAYLIST_LOADED", outcome(send(load.putExtra(
                EXTRA + "MAX_AGE_MILLISECS", 0L))));
        // A file that was never saved answers NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", outcome(send(request("LOAD", "none.json"))));
    }

    @Test
    public void saveWithoutAPlaylistOrAFileNameIsAnError() {
        Audio453463_PlaylistManager.setCurrentPlaylist(null);
        // No current playlist, and then no file name, both give the same error status, which is
        // also stored.
        assertEquals("ERROR ERROR_SAVING", outcome(send(request("SAVE", "saved.json"))));
        Audio453463_PlaylistManager.setCurrentPlaylist(playlist(1L));
        assertEquals("ERROR ERROR_SAVING", outcome(send(request("SAVE", null))));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio453463_PlaylistManager.getStoredStatus(app));
    }

    /**
     * The manager's worker is held until the CANCEL has come, so that the job is still to run
     * (as it would be on a busy device) rather than already done.
     */
    private Intent sendWithCancel(Intent request) throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // mServiceHandler is the framework IntentService's private handler for its worker thread,
        // set in onCreate, so it is read from the service host.get returns.
        Field workerHandler = IntentService.class.getDeclaredField("mServiceHandler");
        workerHandler.setAccessible(true);
        ((Handler) workerHandler.get(host.get(Audio453463_PlaylistManager.class))).post(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        app.startService(request);
        app.startService(request("CANCEL", null));
        host.runStartedServices();
        // The latch opens only after both starts, so the CANCEL is in before the worker can run
        // the request.
        held.countDown();
        int expected = broadcasts.size() + 1;
        host.await("cancelled", () -> broadcasts.size() >= expected);
        host.destroy(Audio453463_PlaylistManager.class);
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void cancelEndsALoadOrAnExpandThatRuns() throws Exception {
        Audio453463_PlaylistManager.setCurrentPlaylist(playlist(System.currentTimeMillis()));
        // The load needs a saved file, and this save runs unhindered first.
        send(request("SAVE", "saved.json"));
        assertEquals("ERROR CANCELLED_LOADING", outcome(sendWithCancel(request("LOAD", "saved.json"))));
        assertEquals("ERROR CANCELLED_EXPANDING", outcome(sendWithCancel(expandRequest())));
        // The stored status follows the last cancelled job, the expand.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                Audio453463_PlaylistManager.getStoredStatus(app));
    }
}
