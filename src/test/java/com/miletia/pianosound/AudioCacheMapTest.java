/*
 * Checks how AudioCacheMap evicts when full. With room for three items, each new item past the
 * third must drop the least recently used item that is not persistent. When the dropped item has a
 * file, the file is deleted and the deletion is reported to the listener given to the constructor.
 */
package com.miletia.pianosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemThatIsNotPersistent() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity is three. The listener logs each deletion as the uri and its third argument, so
        // the asserts can tell which file went.
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, result) -> deleted.add(uri + " " + result));
        File kept = File.createTempFile("kept", ".mp3");
        File old = File.createTempFile("old", ".mp3");
        map.setPath("kept", kept.getPath());
        map.setPersistent("kept", true);
        map.setPath("old", old.getPath());
        map.setStatus("used", CacheItem.Status.QUEUED);
        map.getStatus("old");    // now used more recently than "used"

        // A fourth item forces an eviction. From oldest to newest use the order is kept, used,
        // old, and kept is persistent, so used goes.
        map.setStatus("new", CacheItem.Status.QUEUED);
        assertFalse(map.hasItem("used"));
        assertTrue(map.hasItem("old"));
        assertTrue(deleted.isEmpty());    // "used" had no file

        // Now kept, old and new are held, and old is the oldest item that is not persistent, so it
        // and its file go.
        map.setStatus("newer", CacheItem.Status.QUEUED);
        assertFalse(map.hasItem("old"));
        assertFalse(old.exists());
        assertEquals(List.of("old true"), deleted);
        assertTrue(map.hasItem("kept"));
        assertTrue(kept.exists());
    }
}
