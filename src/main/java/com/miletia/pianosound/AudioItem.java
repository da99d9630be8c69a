/*
 * Immutable description of one playable track, built from a Builder, a Parcel or JSON. The Parcel
 * and JSON forms both store the type by its enum name. The parcel fields are written in the
 * constructor's order, and reading depends on that order. Playback identity is the uri alone
 * (isSameItem), while equals and hashCode compare every field. The type decides where AudioService
 * takes the data from.
 */
package com.miletia.pianosound;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it is (a bundled asset, a remote file or a live stream) and what
 * is shown for it.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track. The names are those of the Audio453463_track_types resource array.
     */
    public enum Type {
        /** A file bundled in the app's assets, under the playlist's audioFolder. */
        ASSET,
        /** A file on a server; it can be downloaded into the audio cache. */
        REMOTE_FILE,
        /** A stream with no end, such as an internet radio station. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Collects the parts of an item before it is built.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            // Artist, album and year stay null; only the parcel and JSON paths set them.
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields must be read in writeToParcel's order, since a Parcel carries no names.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String type = in.readString();
            // A null type name stays null instead of reaching valueOf. A name that is not a Type
            // makes valueOf throw IllegalArgumentException.
            return new AudioItem(uri, title, description, artist, album, year,
                    (type == null) ? null : Type.valueOf(type));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * One instance serves every caller of empty(), since its fields are final and can't change.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    private AudioItem(String uri, String title, String description, String artist, String album,
            String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * The item with nothing in it; its uri is null, so it is the same item as no other.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both point at the same uri.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Example: two null references are the same, but two items that both have null uris are
        // not.
        if (a == null || b == null) {
            return a == b;
        }
        // Only the uri is compared, so the same track with a changed title still counts as the
        // same item.
        return a.uri != null && a.uri.equals(b.uri);
    }

    /**
     * The uri without its query: "http://host/a.mp3?id=7" gives "http://host/a.mp3".
     */
    public static String stripParams(String uri) {
        // Only the first '?' counts, and a uri without one comes back unchanged. A null uri throws
        // NullPointerException.
        int query = uri.indexOf('?');
        return (query == -1) ? uri : uri.substring(0, query);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * Remote tracks can be shared by their uri; a bundled asset has no uri worth sharing.
     */
    public boolean shouldShareUri() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out of the
        // JSON rather than stored as null.
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("type", (type == null) ? null : type.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // type is read first so that a null from Playlist.optString gives a null type instead of
        // reaching valueOf.
        String type = Playlist.optString(json, "type");
        return new AudioItem(Playlist.optString(json, "uri"), Playlist.optString(json, "title"),
                Playlist.optString(json, "description"), Playlist.optString(json, "artist"),
                Playlist.optString(json, "album"), Playlist.optString(json, "year"),
                (type == null) ? null : Type.valueOf(type));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Every field counts here, unlike isSameItem. hashCode hashes the same seven fields, so
        // equal items hash alike.
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes as its name, matching what CREATOR reads back with valueOf.
        out.writeString((type == null) ? null : type.name());
    }
}
