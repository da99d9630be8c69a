/*
 * Holds one lookup's result as immutable fields, built by ShoutcastInfoLoader from a parsed status
 * line; the listener counts and bitrate are public fields, and the title is read through
 * getSongTitle.
 */
package com.miletia.pianosound;

/**
 * What a track info lookup found: the fields of a Shoutcast server's /7.html status line
 * (current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title). The one instance returned by empty() stands for a lookup that found nothing.
 */
public class TrackMetadata {
    /**
     * Shared by every failed lookup; its title is an empty string rather than null, which keeps
     * getSongTitle's promise.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The title is stored as given; ShoutcastInfoLoader always passes a trimmed string.
     */
    public TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song title; never null, empty when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
