/*
 * Exercises the Audio453463 screen as a user would: each test starts the screen through AppHost
 * and fetches the running AudioService. It then taps views, clicks menu items or long-presses
 * rows, and checks the controls, toasts, started intents and player state. Timed behaviour, such
 * as the elapsed-time label and the pause blink, is stepped by moving the main looper's clock.
 * Work off the main thread is awaited with a condition through the host's services. Some tests
 * save a playlist or a cache map first, so the screen loads them at start, and some leave and
 * reopen the screen to check what it keeps.
 */
package com.miletia.pianosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The screen's jobs, driven as a user drives them: taps on the controls and rows, the options
 * menu, a row's context menu, leaving the screen and coming back.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio453463Test {
    /**
     * A fresh host per test; close tears it down after each test, including tests that reopened
     * the screen.
     */
    private final AppHost host = new AppHost();
    private Audio453463 screen;
    private AudioService player;

    private void open() {
        screen = host.start();
        // Fetched after the screen has started; calling open again after a destroy refreshes both
        // fields.
        player = host.services.get(AudioService.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithEveryTrackAndIdleControls() {
        open();
        assertEquals("Piano Sounds", screen.getSupportActionBar().getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio453463_track_titles);
        // One list row per resource title, in the same order.
        assertEquals(titles.length, host.list().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        // Nothing playing: the no-track label, zero times, and the play button shown instead of
        // pause.
        assertControls(screen.getString(R.string.no_track), "0:00", "0:00", false);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        open();
        play(1);
        // Row 1 is a three-second track, so the total reads 0:03 while the elapsed time starts at
        // 0:00.
        assertControls("E Above Middle C", "0:00", "0:03", true);
        // 1100 ms of looper time passes one whole second, which the elapsed label shows as 0:01.
        idleFor(1100);
        assertEquals("0:01", host.text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsTheControls() {
        open();
        play(0);
        idleFor(1100);
        tap(R.id.pause);
        await("paused", player::isPaused);
        int position = player.getCurrentPosition();
        assertTrue(host.shown(R.id.play));
        // The pause blink: after 500 ms the elapsed time is hidden, and after another 500 ms it is
        // back, while the player's position has not moved.
        idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertTrue(host.shown(R.id.time_current));
        assertEquals(position, player.getCurrentPosition());
        tap(R.id.play);
        await("playing again", player::isPlaying);
        assertTrue(host.shown(R.id.pause));
        // Stop is an options-menu item, not a button on the screen.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        await("stopped", player::isStopped);
        // After stop the title is cleared but the last track's total stays, while the elapsed time
        // and the seek bar go back to zero.
        assertControls("", "0:00", "0:03", false);
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousChangeTheTrackPlayingOrStopped() {
        open();
        play(0);
        // While playing, next and previous switch the track and keep it playing; each change is
        // awaited because the player changes asynchronously.
        tap(R.id.next);
        await("the next track", () -> player.isPlaying() && player.getCurrentItem().title.equals(rowTitle(1)));
        assertEquals(rowTitle(1), host.text(R.id.track_title));
        tap(R.id.prev);
        await("the first track again", () -> player.isPlaying() && player.getCurrentItem().title.equals(rowTitle(0)));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        await("stopped", player::isStopped);
        // When stopped, next only moves the list's highlighted row to row 1, and row 0 loses it;
        // the player stays stopped.
        tap(R.id.next);
        await("the list on the next track", () -> host.list().getChildAt(1).isActivated());
        assertTrue(player.isStopped());
        assertFalse(host.list().getChildAt(0).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 2000 ms shows as 0:02
        // after a short idle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idleFor(10);
        assertEquals("0:02", host.text(R.id.time_current));
        assertTrue(player.getCurrentPosition() >= 2000);
    }

    @Test
    public void shuffleAndRepeatModesShowAndStay() {
        open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The off state's colour filter is kept for comparison: shuffle on changes it, and the
        // menu's off item restores it.
        ColorFilter off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());
        // Each repeat tap advances one mode: single track, all tracks, then off. Off keeps the
        // all-tracks icon, so the icons alone do not tell those two apart.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        for (int i = 0; i < toasts.length; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        // Leaves repeat-single and shuffle-on chosen, so the reopened screen can show whether they
        // were kept.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // Pauses, stops and destroys the activity; open then starts a new one and fetches the
        // service again.
        host.controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Checked states are set in onPrepareOptionsMenu, so it is called before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        ImageButton reopenedRepeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(reopenedRepeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void shareTellsThePlayingOrChosenTrack() {
        open();
        play(1);
        // Share from the options menu names the playing track, row 1. Share from row 2's context
        // menu names row 2, even though row 1 still plays.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, rowTitle(1)), sharedText());
        host.chooseFromContextMenu(2, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, rowTitle(2)), sharedText());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistAgain() {
        open();
        // The file the screen saves its playlist to; deleting it lets its reappearance prove that
        // the refresh saved again.
        File saved = screen.getFileStreamPath("Audio453463_playlist.json");
        assertTrue(saved.delete());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // While the refresh runs, its menu item carries an action view; the wait ends only when
        // the file exists and that view is gone.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        await("the playlist expanded and saved", () -> saved.exists() && refresh.getActionView() == null);
        assertEquals(3, host.list().getChildCount());
    }

    @Test
    public void goToCurrentTrackAndARowsContextMenu() {
        open();
        // Nothing has been played yet, so there is no current track to go to and only a toast
        // answers.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        List<String> titles = new ArrayList<>();
        // The context menu lists its items through the dialog's list adapter, so the titles are
        // read from there in order.
        ListAdapter items = host.openContextMenu(0).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        assertEquals(List.of(screen.getString(R.string.audio_context_menu_track_info),
                screen.getString(R.string.audio_context_menu_ringtone),
                screen.getString(R.string.audio_context_menu_notification_sound),
                screen.getString(R.string.audio_context_menu_alarm_sound),
                screen.getString(R.string.audio_context_menu_share)), titles);
    }

    @Test
    public void comingBackKeepsTheScrollRowAndTheTrackThatPlays() throws IOException {
        // Forty rows make the list taller than the screen, so there is a scroll position to keep.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio453463/playlist_0";
        builder.items = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            builder.items.add(AppHost.item("piano_c.ogg", "Track " + i, AudioItem.Type.ASSET));
        }
        builder.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "Audio453463_playlist.json");
        open();
        LinearLayoutManager layout = (LinearLayoutManager) host.list().getLayoutManager();
        host.list().scrollToPosition(25);
        idleFor(10);
        // The first fully shown row after scrolling to 25; it is above 0 only if the scroll moved
        // the list.
        int row = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(row > 0);
        layout.findViewByPosition(row).performClick();
        await("playing", player::isPlaying);

        // Pause and stop, then restart and resume, is the activity leaving and coming back without
        // being destroyed. The list must land on the same row, with the pause button and that
        // row's title shown.
        host.controller.pause().stop();
        host.controller.restart().resume();
        await("the list at its row, and the playing track shown",
                () -> layout.findFirstCompletelyVisibleItemPosition() == row
                && host.shown(R.id.pause) && host.text(R.id.track_title).equals("Track " + row));
    }

    @Test
    public void aColdStartSyncsTheSavedPlaylistWithTheLoadedCacheAndSoDoesAReturn() throws IOException {
        // A local server answers every path with four bytes of audio/mpeg, so any of the remote
        // tracks can be downloaded.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String kept = base + "kept.mp3", lost = base + "lost.mp3", played = base + "played.mp3";
        String queued = base + "queued.mp3";
        // Four remote tracks, each titled by its URI, saved under this screen's class name.
        Playlist.Builder saved = new Playlist.Builder(host.app);
        saved.id = "Audio453463/playlist_0";
        saved.className = Audio453463.class.getName();
        saved.timestamp = System.currentTimeMillis();
        saved.items = new ArrayList<>();
        for (String uri : new String[] {kept, lost, played, queued}) {
            saved.items.add(AppHost.item(uri, uri, AudioItem.Type.REMOTE_FILE));
        }
        new Playlist.PlaylistLoader(saved.build()).save(host.app, "Audio453463_playlist.json");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only kept.mp3 exists on disk, and it is empty; lost.mp3 is named in the map but never
        // written.
        File keptFile = new File(AudioCacheMap.getDirectory(), "kept.mp3");
        assertTrue(keptFile.getParentFile().mkdirs());
        new FileOutputStream(keptFile).close();
        // A tab-separated cache map with one line per URI: kept and lost marked downloaded, played
        // marked playing and queued marked queued, for the cache service to reconcile at start.
        try (FileOutputStream map = host.app.openFileOutput("audio_cache.dat", 0)) {
            map.write((kept + "\t" + keptFile + "\tDOWNLOADED\tfalse\t0\t0\n"
                    + lost + "\t" + keptFile.getParent() + "/lost.mp3\tDOWNLOADED\ttrue\t0\t0\n"
                    + played + "\t\tPLAYING\tfalse\t0\t0\n" + queued + "\t\tQUEUED\tfalse\t0\t0\n").getBytes());
        }
        open();
        AudioCacheService cache = host.services.get(AudioCacheService.class);
        // Once queued has been downloaded from the server, the start-up sync has run, and the
        // server is then stopped.
        await("the cache synced", () -> cache.getItem(queued).status == CacheItem.Status.DOWNLOADED);
        server.stop(0);
        // After the sync, kept stays requested, lost is not requested, and played, left as
        // playing, is stopped.
        assertTrue(cache.getItem(kept).requested);
        assertFalse(cache.getItem(lost).requested);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(played).status);
        assertTrue(new File(cache.getFilePath(cache.getItem(queued).fileName)).exists());

        // Marks played as playing again, so the sync on return has something to reset.
        cache.setItemStatus(played, CacheItem.Status.PLAYING);
        host.controller.pause().stop();
        host.controller.restart().resume();
        await("the return synced", () -> cache.getItem(played).status == CacheItem.Status.STOPPED);
    }

    private void play(int row) {
        host.list().getChildAt(row).performClick();
        await("track " + row + " playing", () -> player.isPlaying() && host.shown(R.id.pause));
    }

    private void assertControls(String title, String time, String total, boolean playing) {
        assertEquals(title, host.text(R.id.track_title));
        assertEquals(time, host.text(R.id.time_current));
        assertEquals(total, host.text(R.id.time_total));
        assertEquals(playing, host.shown(R.id.pause));
        assertEquals(!playing, host.shown(R.id.play));
    }

    private String rowTitle(int row) {
        // Skips the first line of the host's description, hence row + 1. It then keeps what lies
        // between the first ": " and the first " - ", so "2: Track 2 - about it" gives "Track 2".
        return host.describe().split("\n")[row + 1].replaceFirst(".*?: ", "").replaceFirst(" - .*", "");
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each call reads a new share intent.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private void idleFor(long milliseconds) {
        // Moves the main looper's clock forward, running the posts that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private void await(String what, BooleanSupplier condition) {
        host.services.await(what, condition);
    }
}
