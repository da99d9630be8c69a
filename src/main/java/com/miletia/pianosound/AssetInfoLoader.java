/*
 * Runs in InfoLoadTask's background step. It points a MediaMetadataRetriever at the slice of the
 * asset that the descriptor covers, builds one song title from the tags, and returns it as a
 * TrackMetadata.
 */
package com.miletia.pianosound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's own tags with MediaMetadataRetriever: its title and artist become the
 * song title. A track with neither tag, or one that can't be read, gives TrackMetadata.empty().
 * The descriptor is closed once read.
 */
public class AssetInfoLoader extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoLoader(Callback<TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others are ignored and left open.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because a bundled asset sits inside the APK file. The
            // file descriptor alone would point at the whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (title == null && artist == null) {
                return TrackMetadata.empty();
            }
            String songTitle;
            if (title == null) {
                songTitle = artist;
            } else if (artist == null) {
                songTitle = title;
            } else {
                // Example: artist "Trio" and title "Waltz" give "Trio - Waltz". When only one of
                // the two tags is present, it is used alone.
                songTitle = artist + " - " + title;
            }
            // The numeric fields stay 0; tags give only the title here.
            return new TrackMetadata(0, 0, 0, 0, 0, 0, songTitle);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // release runs before close. An IOException from close is swallowed, so the value
            // already returned still stands.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                // Nothing more to do with a descriptor that won't close.
            }
        }
    }
}
