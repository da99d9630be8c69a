/*
 * Checks AudioItem. An item written to a Parcel and read back is a new object equal to the first,
 * and it keeps its description and type-derived flags. The test also covers isSameItem and
 * stripParams.
 */
package com.miletia.pianosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem item = AppHost.item("http://example.org/a.mp3", "A", AudioItem.Type.REMOTE_FILE);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        // The class loader is needed to rebuild a Parcelable of this class from the parcel.
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        // Must be a new object, yet equal by value.
        assertNotSame(item, copy);
        assertEquals(item, copy);
        assertEquals("About A", copy.description);
        assertTrue(copy.isDownloadable() && copy.shouldShareUri() && !copy.isAsset());
    }

    @Test
    public void isSameItemAndStripParams() {
        AudioItem a = AppHost.item("http://example.org/a.mp3", "A", AudioItem.Type.LIVE_STREAM);
        // Same uri is enough: a different title and a null type still count as the same item.
        assertTrue(AudioItem.isSameItem(a, AppHost.item("http://example.org/a.mp3", "Renamed", null)));
        assertFalse(AudioItem.isSameItem(a, AppHost.item("http://example.org/b.mp3", "A",
                AudioItem.Type.LIVE_STREAM)));
        assertFalse(AudioItem.isSameItem(a, null));
        // Two empty items do not match, yet two nulls do.
        assertFalse(AudioItem.isSameItem(AudioItem.empty(), AudioItem.empty()));
        assertTrue(AudioItem.isSameItem(null, null));

        // The query string is dropped; a name with no query passes through unchanged.
        assertEquals("http://example.org/a.mp3",
                AudioItem.stripParams("http://example.org/a.mp3?id=7&t=2"));
        assertEquals("piano_c.ogg", AudioItem.stripParams("piano_c.ogg"));
    }
}
