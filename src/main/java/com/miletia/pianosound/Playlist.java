/*
 * Holds one screen's tracks and moves the current track through either index order or
 * shuffleOrder. next and previous find the current track's place in the active order with
 * getPlace, then turn a neighbouring place back into an index with getTrack, so shuffleOrder must
 * stay a permutation of the indexes of items. Builder assembles a fresh playlist and shuffles it;
 * PlaylistExpander fills a Builder from resource arrays; PlaylistLoader reads and writes the JSON
 * that toJson produces and the loading constructor parses. The expander and the loader each keep a
 * volatile state that another thread may set to request a cancel.
 */
package com.miletia.pianosound;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's track list: its AudioItems, the current one, the repeat and shuffle modes and the
 * order that shuffle mode plays in. The playlist manager builds it from resource arrays
 * (PlaylistExpander) and keeps it in a JSON file (PlaylistLoader).
 */
public class Playlist {
    /** The folder of the assets that bundled tracks are in. */
    private static final String AUDIO_FOLDER = "audio";

    /**
     * AUTOMATIC is the only source, so a saved file naming any other source fails to load with
     * IOException.
     */
    public enum Source {
        /** Built from the app's resource arrays. */
        AUTOMATIC
    }

    /**
     * OFF stops at either end of the order. ALL_TRACKS wraps round. ONE_TRACK also wraps, on a
     * manual change and in previous.
     */
    public enum Repeat {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * SEQUENTIAL plays in index order, and SHUFFLE plays in shuffleOrder.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Why the current track changes. Repeat ONE_TRACK holds on to its track only at a track's
     * end; a change the user asks for moves on.
     */
    public enum ChangeReason {
        MANUAL, END_OF_TRACK
    }

    /**
     * isSamePlaylist compares only this field.
     */
    public String id;
    public String activityClassName;
    public Source source;
    public String audioFolder;
    public ShuffleMode shuffleMode;
    public Repeat repeatMode;
    /**
     * Copied into PlaylistLoader.timestamp when the playlist is loaded or saved.
     */
    public long timestamp;
    /** The index in items of the current track; -1 when there is none. */
    public int currentPosition = -1;
    /**
     * getCount and the index checks treat a null list as empty.
     */
    public List<AudioItem> items;
    /** A permutation of the indexes of items: the order of play in SHUFFLE mode. */
    public List<Integer> shuffleOrder;
    /**
     * Not written by toJson, so every loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String title;
    public String author;
    public String description;
    public int version;
    /**
     * PlaylistExpander puts this before each file name; it is saved so that a loaded playlist
     * still records it.
     */
    public String resourceFilenamePrefix;

    private Playlist() {
    }

    /**
     * The playlist that the loader has read.
     *
     * @throws IOException if the file read does not hold a playlist.
     */
    public Playlist(PlaylistLoader loader, Context context) throws IOException {
        // json is set only by a load that ran to its end, so the loader must have done one.
        JSONObject json = loader.json;
        try {
            // Text fields go through optString, so a saved null comes back as null. The enums,
            // numbers and arrays are required, and a missing one ends in IOException.
            id = optString(json, "id");
            activityClassName = optString(json, "activityClassName");
            // An unknown enum name throws IllegalArgumentException, which is caught below together
            // with JSONException.
            source = Source.valueOf(json.getString("source"));
            audioFolder = optString(json, "audioFolder");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = Repeat.valueOf(json.getString("repeatMode"));
            timestamp = json.getLong("timestamp");
            // Taken as saved, with no range check; the index methods treat an out-of-range value
            // as no current track.
            currentPosition = json.getInt("currentPosition");
            title = optString(json, "title");
            author = optString(json, "author");
            description = optString(json, "description");
            version = json.getInt("version");
            resourceFilenamePrefix = optString(json, "resourceFilenamePrefix");
            JSONArray jsonItems = json.getJSONArray("items");
            items = new ArrayList<>(jsonItems.length());
            for (int i = 0; i < jsonItems.length(); i++) {
                items.add(AudioItem.fromJson(jsonItems.getJSONObject(i)));
            }
            JSONArray jsonOrder = json.getJSONArray("shuffleOrder");
            shuffleOrder = new ArrayList<>(jsonOrder.length());
            for (int i = 0; i < jsonOrder.length(); i++) {
                // Taken as saved; it is not checked against the number of items.
                shuffleOrder.add(jsonOrder.getInt(i));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both failures become one IOException type for callers, and the cause is kept.
            throw new IOException("Not a playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Whether the screen's playlist goes through the playlist manager (loaded, or expanded from
     * the resource arrays and saved) rather than being built on the spot.
     */
    public static boolean isExpandable(Context context) {
        // Read from a boolean resource, so it can differ between resource configurations.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * The screen calls this before it compares its playlist with the player's. A playlist keeps
     * nothing static that could be checked, so there is nothing to do.
     */
    public static void verify() {
    }

    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    /**
     * A currentPosition of -1 never matches, because -1 fails isValidIndex.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentPosition;
    }

    /**
     * The item at the index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        // Gives null when currentPosition is -1 or past the end of the list.
        return getItem(currentPosition);
    }

    public int getCurrentIndex() {
        return currentPosition;
    }

    /**
     * An index out of range leaves the current track as it is.
     */
    public void setCurrentIndex(int index) {
        // A caller therefore cannot clear the current track through this method; -1 only ever
        // comes from build or a load.
        if (isValidIndex(index)) {
            currentPosition = index;
        }
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Gives null for an index out of range.
        return (item == null) ? null : item.uri;
    }

    /**
     * True when the other is this playlist, perhaps another instance of it: the ids match.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id never count as the same, not even one instance compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random order of play that starts with the current track, so that shuffling
     * while a track plays goes on to every other track.
     */
    public void shuffle() {
        // Rebuilds the order from scratch, so any earlier order, even a stale one, is discarded.
        int count = getCount();
        shuffleOrder = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentPosition)) {
            // With 4 items and currentPosition 2, a shuffled [3,2,0,1] has 2 at place 1; swapping
            // places 0 and 1 gives [2,3,0,1].
            Collections.swap(shuffleOrder, 0, shuffleOrder.indexOf(currentPosition));
        }
    }

    /**
     * Moves to the next track in the order of play. At the last track it goes back to the first
     * unless repeat is OFF; at a track's end, repeat ONE_TRACK stays on the track.
     *
     * @return true when there is a track to play next: false only at the last track with repeat
     * OFF, or with no tracks.
     */
    public boolean next(ChangeReason reason) {
        int count = getCount();
        if (count == 0) {
            return false;
        }
        // place is -1 when there is no current track; place + 1 is then 0, so the first track of
        // the order becomes current.
        int place = getPlace();
        // Only an end-of-track change with a current track stays put; a manual next, or one with
        // no current track, moves on.
        if (place != -1 && reason != ChangeReason.MANUAL && repeatMode == Repeat.ONE_TRACK) {
            return true;
        }
        // Sequential with 5 items at index 4 gives place 4; 5 is not below 5, so ALL_TRACKS and
        // ONE_TRACK wrap to index 0, while OFF returns false and leaves the track unchanged.
        if (place + 1 < count) {
            currentPosition = getTrack(place + 1);
        } else if (repeatMode != Repeat.OFF) {
            currentPosition = getTrack(0);
        } else {
            // A false return leaves currentPosition as it was.
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in the order of play. At the first track it goes round to the
     * last unless repeat is OFF.
     *
     * @return true when the current track changed, or when there was none and the first became it.
     */
    public boolean previous() {
        int count = getCount();
        if (count == 0) {
            return false;
        }
        int place = getPlace();
        // Repeat ONE_TRACK has no effect here: previous always moves.
        if (place > 0) {
            currentPosition = getTrack(place - 1);
        } else if (place == -1) {
            currentPosition = getTrack(0);
        } else if (repeatMode != Repeat.OFF) {
            // From place 0 with repeat on, the shuffled order [2,3,0,1] goes to index 1, the last
            // entry of the order.
            currentPosition = getTrack(count - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The place of the current track in the order of play, or -1 when there is no current track.
     */
    private int getPlace() {
        // Guards the shuffleOrder lookup and makes -1 the no-track marker for next and previous.
        if (!isValidIndex(currentPosition)) {
            return -1;
        }
        // In SHUFFLE mode, indexOf gives -1 when shuffleOrder lacks the index, so shuffleOrder has
        // to be rebuilt with shuffle whenever items change.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.indexOf(currentPosition)
                : currentPosition;
    }

    /**
     * The index in items of the track at this place in the order of play.
     */
    private int getTrack(int place) {
        // place must lie between 0 and count - 1; in SHUFFLE mode shuffleOrder.get throws outside
        // its size.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(place) : place;
    }

    /**
     * Writes the keys the loading constructor reads, except playerState. put with a null value
     * leaves the key out, and optString reads a missing key as null, so null text fields survive a
     * round trip.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("activityClassName", activityClassName);
        // source, shuffleMode and repeatMode must not be null here, since name() is called on
        // each.
        json.put("source", source.name());
        json.put("audioFolder", audioFolder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("timestamp", timestamp);
        json.put("currentPosition", currentPosition);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("version", version);
        json.put("resourceFilenamePrefix", resourceFilenamePrefix);
        JSONArray jsonItems = new JSONArray();
        for (int i = 0; i < getCount(); i++) {
            jsonItems.put(items.get(i).toJson());
        }
        json.put("items", jsonItems);
        // The Integers are written in list order, and the loading constructor reads them back in
        // the same order with getInt.
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /**
     * The string under the name, or null when there is none (JSONObject.optString gives "").
     */
    static String optString(JSONObject json, String name) throws JSONException {
        // getString also returns a number or boolean value in its string form.
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Collects the parts of a playlist before it is built. A playlist it builds holds its bundled
     * tracks in the "audio" folder of the assets, and has the first track current.
     */
    public static class Builder {
        /**
         * Set by PlaylistExpander.expand; build does not read it.
         */
        public enum State {
            STARTED, CANCELLED, FINISHED
        }

        public String id;
        /**
         * The defaults a new playlist gets unless the caller changes them: automatic source,
         * sequential order and no repeat.
         */
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public Repeat repeatMode = Repeat.OFF;
        /** The class name of the activity that shows the playlist. */
        public String className;
        public State state = State.STARTED;
        public List<AudioItem> items;
        public long timestamp;
        String title;
        String author;
        String description;
        int version;
        String resourceFilenamePrefix;

        /**
         * A builder for the playlist of the given activity.
         */
        public Builder(Context context) {
            // Takes the concrete class of the context, so the context must be the screen's
            // activity for className to name it.
            className = context.getClass().getName();
        }

        /**
         * Used by PlaylistExpander; a builder made this way has no className, so the playlist's
         * activityClassName stays null.
         */
        private Builder() {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.activityClassName = className;
            playlist.source = source;
            playlist.audioFolder = AUDIO_FOLDER;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // Copies the list, so later changes to the builder's items do not reach the playlist;
            // a null list gives an empty one.
            playlist.items = (items == null) ? new ArrayList<AudioItem>() : new ArrayList<>(items);
            // Set before shuffle so that the first track also leads the shuffle order.
            playlist.currentPosition = playlist.items.isEmpty() ? -1 : 0;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.resourceFilenamePrefix = resourceFilenamePrefix;
            // Runs even in SEQUENTIAL mode, so shuffleOrder always exists and a later switch to
            // SHUFFLE finds a valid order.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads a playlist from a JSON file in the app's files, or writes one there. A load can be
     * cancelled by setting state to CANCEL_REQUESTED; a save runs to its end.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, RUNNING, LOADING, CANCEL_REQUESTED, CANCELLED, FINISHED
        }

        /**
         * Volatile because another thread writes CANCEL_REQUESTED while load runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The timestamp of the playlist last loaded or saved. */
        public long timestamp;
        /**
         * Null in a loader made for loading; only a loader given a playlist can save.
         */
        private final Playlist playlist;
        /**
         * Filled by a load that was not cancelled; the Playlist constructor reads it.
         */
        private JSONObject json;

        /**
         * A loader to load with.
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader to save the playlist with.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isBusy() {
            return state == LoaderState.RUNNING || state == LoaderState.LOADING
                    || state == LoaderState.CANCEL_REQUESTED;
        }

        /**
         * Reads the file; new Playlist(loader, context) then makes the playlist of it. A cancel
         * that came meanwhile leaves the state CANCELLED.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // A cancel is noticed only after the read that follows it, so up to one more
                // buffer may be read.
                while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCEL_REQUESTED) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load never parses, so json and timestamp keep their earlier values.
                if (state != LoaderState.CANCEL_REQUESTED) {
                    // The whole file is decoded as UTF-8, the encoding that save writes.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            } finally {
                // Runs even when opening or parsing throws, so the state never stays LOADING; it
                // ends FINISHED unless a cancel came.
                state = (state == LoaderState.CANCEL_REQUESTED) ? LoaderState.CANCELLED
                        : LoaderState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // RUNNING marks a save, LOADING a load; isBusy counts both.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The whole playlist goes out in one write, and MODE_PRIVATE replaces any earlier
                // file rather than appending to it.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                // Recorded only after the write succeeded.
                timestamp = playlist.timestamp;
            } catch (JSONException e) {
                throw new IOException("Playlist not written: " + e.getMessage(), e);
            } finally {
                // A save has no cancel path, so it always ends FINISHED.
                state = LoaderState.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays: entry i of each describes track i.
     * A cancel stops it between two tracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            IDLE, RUNNING, LOADING, CANCEL_REQUESTED, FINISHED
        }

        /**
         * Volatile because cancel is called from another thread while expand runs.
         */
        public volatile ExpanderState state = ExpanderState.IDLE;
        public String title;
        public String author;
        public String description;
        public int version;
        /**
         * id and the prefix are fixed for each expander. title, author, description and version
         * are public so the caller can set them before expand.
         */
        private final String id;
        private final String resourceFilenamePrefix;

        /**
         * @param resourceFilenamePrefix put before each file name of the array; may be null.
         */
        public PlaylistExpander(String id, String resourceFilenamePrefix) {
            this.id = id;
            this.resourceFilenamePrefix = resourceFilenamePrefix;
        }

        /**
         * A cancelled expander stays busy, which tells its caller that the expansion did not end.
         */
        public synchronized void cancel() {
            // Shares its lock with moveTo, so a cancel cannot land between moveTo's check and its
            // write and then be overwritten.
            state = ExpanderState.CANCEL_REQUESTED;
        }

        public boolean isBusy() {
            return state == ExpanderState.RUNNING || state == ExpanderState.LOADING
                    || state == ExpanderState.CANCEL_REQUESTED;
        }

        /**
         * If the arrays differ in length the playlist has no tracks. A type that names no
         * AudioItem.Type throws IllegalArgumentException.
         *
         * @return the builder, FINISHED, or CANCELLED when a cancel stopped it.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // moveTo leaves in place a cancel that came before expand, so the loop below stops at
            // its first check.
            moveTo(ExpanderState.RUNNING);
            Builder builder = new Builder();
            builder.id = id;
            builder.title = title;
            builder.author = author;
            builder.description = description;
            builder.version = version;
            builder.resourceFilenamePrefix = resourceFilenamePrefix;
            builder.items = new ArrayList<>();
            moveTo(ExpanderState.LOADING);
            // With mismatched or empty arrays the loop never checks for a cancel, so the builder
            // comes back FINISHED even after one.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track, so a cancel stops between two tracks and the
                    // builder keeps the tracks already added.
                    if (state == ExpanderState.CANCEL_REQUESTED) {
                        builder.state = Builder.State.CANCELLED;
                        // Returns without a timestamp and without moving the expander's state,
                        // which stays CANCEL_REQUESTED.
                        return builder;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    // With the prefix piano_ and the file c.mp3, the uri is piano_c.mp3.
                    itemBuilder.uri = (resourceFilenamePrefix == null) ? files[i]
                            : resourceFilenamePrefix + files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf is case sensitive, so the resource text must match the constant name
                    // exactly.
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    builder.items.add(itemBuilder.build());
                }
            }
            // The time of the expansion becomes the playlist's timestamp through build.
            builder.timestamp = System.currentTimeMillis();
            builder.state = Builder.State.FINISHED;
            // Has no effect if a cancel came after the last check, and the expander then stays
            // busy.
            moveTo(ExpanderState.FINISHED);
            return builder;
        }

        /**
         * A requested cancel is never overwritten.
         */
        private synchronized void moveTo(ExpanderState next) {
            // The check and the write happen under the same lock as cancel.
            if (state != ExpanderState.CANCEL_REQUESTED) {
                state = next;
            }
        }
    }
}
