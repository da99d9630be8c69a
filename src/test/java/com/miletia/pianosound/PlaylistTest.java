/*
 * Tests Playlist navigation on playlists built by the playlist helper: how next and previous
 * behave at both ends under each repeat mode, how a shuffled order is made and then followed, and
 * how two playlists are compared by id. Every case builds its own playlist, so no state carries
 * from one check to the next.
 */
package com.miletia.pianosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miletia.pianosound.Playlist.ChangeReason;
import com.miletia.pianosound.Playlist.Repeat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of count asset items, named track0.ogg up to track(count-1).ogg, under the
     * Robolectric application; a count of 0 gives an empty item list.
     */
    static Playlist playlist(String id, int count, Repeat repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = id;
        builder.repeatMode = repeat;
        builder.items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "track" + i + ".ogg";
            item.title = "Track " + i;
            item.type = AudioItem.Type.ASSET;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        // With OFF, previous at index 0 returns false and stays at 0, and next stops at the last
        // index (2) for either reason.
        Playlist off = playlist("p", 3, Repeat.OFF);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.next(ChangeReason.END_OF_TRACK));
        assertTrue(off.next(ChangeReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(ChangeReason.END_OF_TRACK));
        assertFalse(off.next(ChangeReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK replays the same track on END_OF_TRACK (0 stays 0, 2 stays 2), while previous
        // and a MANUAL next still move and wrap (0 to 2, 2 to 0).
        Playlist one = playlist("p", 3, Repeat.ONE_TRACK);
        assertTrue(one.next(ChangeReason.END_OF_TRACK));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.previous());
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(ChangeReason.END_OF_TRACK));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(ChangeReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and END_OF_TRACK from 2 gives 0.
        Playlist all = playlist("p", 3, Repeat.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(ChangeReason.END_OF_TRACK));
        assertEquals(0, all.getCurrentIndex());

        // An empty playlist has nowhere to go, so next returns false even when it repeats all
        // tracks.
        assertFalse(playlist("p", 0, Repeat.ALL_TRACKS).next(ChangeReason.MANUAL));
    }

    @Test
    public void shuffleMakesAPermutationThatShuffleModeFollows() {
        Playlist playlist = playlist("p", 6, Repeat.OFF);
        // The current index is set before shuffling, because the shuffled order has to start at
        // the track already playing.
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        assertEquals(4, (int) order.get(0));
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);

        // Each END_OF_TRACK next moves one place along shuffleOrder rather than along item order;
        // after place 5, OFF gives false, and previous steps back to place 4.
        for (int place = 1; place < 6; place++) {
            assertTrue(playlist.next(ChangeReason.END_OF_TRACK));
            assertEquals(playlist.shuffleOrder.get(place), (Integer) playlist.getCurrentIndex());
        }
        assertFalse(playlist.next(ChangeReason.END_OF_TRACK));
        assertTrue(playlist.previous());
        assertEquals(playlist.shuffleOrder.get(4), (Integer) playlist.getCurrentIndex());
    }

    @Test
    public void isSamePlaylistComparesIds() {
        // Only the id decides: a playlist with another item count still matches, and null never
        // does.
        Playlist playlist = playlist("Audio453463/playlist_0", 2, Repeat.OFF);
        assertTrue(playlist.isSamePlaylist(playlist("Audio453463/playlist_0", 3, Repeat.OFF)));
        assertFalse(playlist.isSamePlaylist(playlist("other", 2, Repeat.OFF)));
        assertFalse(playlist.isSamePlaylist(null));
    }
}
