/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and persists a PlaylistStatus in private shared
 * preferences so other components can poll progress through the static helpers. onHandleIntent
 * dispatches on the intent action: LOAD goes through loadPlaylistFile, EXPAND builds a
 * Playlist.PlaylistExpander over the static current playlist plus string-array resources, and SAVE
 * writes the current playlist through savePlaylist. Cancel intents are caught in onStartCommand,
 * on the main thread, which sets a volatile flag and signals the active loader or expander instead
 * of waiting in the queue. The static currentPlaylist is shared by every instance and is replaced
 * whenever a load or expand is broadcast as successful.
 */
package com.miletia.pianosound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio453463_PlaylistManager extends IntentService {
    /* Action categories */
    private static final String ACTION_LOAD = "com.miletia.pianosound.Audio453463.PlaylistManager" +
            ".action.LOAD";
    private static final String ACTION_EXPAND = "com.miletia.pianosound.Audio453463.PlaylistManager" +
            ".action.EXPAND";
    private static final String ACTION_SAVE = "com.miletia.pianosound.Audio453463.PlaylistManager" +
            ".action.SAVE";
    private static final String ACTION_CANCEL = "com.miletia.pianosound.Audio453463.PlaylistManager" +
            ".action.CANCEL";

    /**
     * Broadcast actions go out only through LocalBroadcastManager, so receivers must register with
     * the same local manager, not with the system.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.miletia" +
            ".pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.miletia.pianosound.Audio453463" +
            ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miletia" +
            ".pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miletia" +
            ".pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.miletia" +
            ".pianosound.Audio453463.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; EXTRA_STATUS always carries a
     * PlaylistStatus name, and EXTRA_PLAYLIST_ID carries Playlist.id.
     */
    private static final String EXTRA_FILENAME = "com.miletia.pianosound.PlaylistManager.extra" +
            ".FILENAME";
    private static final String EXTRA_STATUS = "com.miletia.pianosound.PlaylistManager.extra" +
            ".STATUS";
    private static final String EXTRA_MAX_AGE_IN_MILLISECONDS = "com.miletia.pianosound" +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.miletia.pianosound.PlaylistManager" +
            ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miletia.pianosound.PlaylistManager" +
            ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miletia.pianosound" +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miletia.pianosound" +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miletia.pianosound" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.miletia.pianosound.PlaylistManager.extra" +
            ".PLAYLIST_ID";

    /**
     * Preferences file holding the persisted status under the key "STATUS"; getPrefix derives its
     * value from this name.
     */
    private static final String SHARED_PREFS_NAME = "com.miletia.pianosound.Audio453463.PlaylistManager";
    /**
     * Static, so it outlives each service instance; written by setCurrentPlaylist and by
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and read as the basis for EXPAND and
     * the source for SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it,
     * through setStatus, on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save; onDestroy and onStartCommand cancel by writing its
     * state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by ACTION_CANCEL and cleared nowhere in this class, so once set it makes every
     * later load or expand handled by this instance report a cancellation.
     */
    private volatile boolean cancelRequested;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylistFile accepts any age when
     * the limit is not positive; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent iLoad = new Intent(Audio453463_PlaylistManager.ACTION_LOAD, null, context,
                Audio453463_PlaylistManager.class);
        iLoad.putExtra(EXTRA_FILENAME, filename);
        iLoad.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
        return iLoad;
    }

    /**
     * Returns UNKNOWN when the key is absent; stored values come only from storeStatus, which
     * writes status.name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                Audio453463_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status rather than the instance field, so callers need no
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);

        return ((storedStatus == PlaylistStatus.LOADING) ||
                (storedStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);

        return ((storedStatus == PlaylistStatus.SAVING) ||
                (storedStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates an IntentService that will be instantiated and invoked as part of the whole
     * application. Used to name the worker thread, important only for debugging.
     */
    public Audio453463_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs, one intent at a time.
        super("Audio453463_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio453463_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public static String getPrefix() {
        return Audio453463_PlaylistManager.SHARED_PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save already writing its file is
        // allowed to finish when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
                    || (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCEL_REQUESTED;
            }
        }

        if (expander != null) {
            if ((expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
                    || (expander.state == Playlist.PlaylistExpander.ExpanderState.LOADING)) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so cancellation reaches
            // a load or expand already running on the worker thread; the cancel intent is still
            // queued afterwards and matches no branch in onHandleIntent.
            if (Audio453463_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCEL_REQUESTED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio453463_PlaylistManager.ACTION_LOAD.equals(action)) {
                Playlist result = null;
                String filename = "";

                // Persisted before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                // Retrieve parameters; by default a playlist may be one day old
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 86400000 ms is 24 × 60 × 60 × 1000, one day, and applies only
                // when the extra is missing.
                long maxAgeInMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_IN_MILLISECONDS, 86400000L);

                // If no file specified, error
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylistFile(filename, maxAgeInMilliseconds);

                    // A cancel flag or a loader or expander still busy after the load overrides
                    // whatever status loadPlaylistFile set, and the caller gets an error broadcast
                    // instead of a result.
                    if (cancelRequested || ((loader != null) && loader.isBusy())
                            || ((expander != null) && expander.isBusy())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            broadcastPlaylistLoaded(filename, result);
                        } else {
                            // The not-loaded broadcast carries the status loadPlaylistFile left
                            // behind, such as STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (Audio453463_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                // This local shadows the static field, so later broadcasts that replace the static
                // value do not change which playlist this branch works on.
                Playlist currentPlaylist = getCurrentPlaylist(); // Playlist to be 'basis'
                String oldId = null;

                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist != null) {
                    // Kept so error broadcasts after a failed or cancelled expand can still name
                    // the playlist being expanded.
                    oldId = currentPlaylist.id;

                    // Retrieve resource ids of track files, titles, descriptions and types
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME); //Opt for save
                    boolean saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false); //Optional for default=no save

                    // Saving is dropped only for an empty filename; a null filename leaves it on,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (saveAfterExpanding && "".equals(filename)) {
                        saveAfterExpanding = false;
                    }

                    // Expand current playlist
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and resource
                                // prefix, and the metadata copied below carries title, author,
                                // description and version into the expanded result.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.resourceFilenamePrefix);
                                if (expander != null) {
                                    String[] resourceFilenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    String[] trackType = resources.getStringArray(trackTypesResId);

                                    expander.title = currentPlaylist.title;
                                    expander.author = currentPlaylist.author;
                                    expander.description = currentPlaylist.description;
                                    expander.version = currentPlaylist.version;
                                    // The four string arrays come from the resource ids in the
                                    // intent and are passed to expand together, then build
                                    // produces the new Playlist.
                                    playlist = expander.expand(resourceFilenames, titles,
                                            descriptions, trackType).build();
                                }
                            }
                        }
                    }

                    // An expander still busy after expand returns is taken as cancelled, even when
                    // a playlist was built.
                    if (expander != null && expander.isBusy()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else {
                        if (playlist != null) {
                            // Order matters: status first, then AudioService is told, then the
                            // broadcast also makes the new playlist current, and only then may a
                            // save move the status on to SAVING and SAVED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.notifyPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);

                            // If save requested, save
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelRequested) { // a cancel before expanding was told above
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio453463_PlaylistManager.ACTION_SAVE.equals(action)) {
                Playlist playlist = null;
                String filename = "";

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at the time this intent is handled; if none
                // is set, savePlaylist reports ERROR_SAVING.
                playlist = Audio453463_PlaylistManager.getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Load from file into a Playlist object.
     * <p>
     * Return null if it fails or if stale (if older then time specified).
     *
     * @param filename filename of the playlist to load.
     * @param maxAgeInMilliseconds If not positive, it is ignored; otherwise time-limit for loading it.
     * @return result Playlist loaded.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeInMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load.
                // Example: a timestamp 3600000 ms before now gives an age of one hour, which
                // passes a one-day limit; a timestamp after now gives a negative age, which is
                // stale unless the limit is not positive.
                long now = System.currentTimeMillis();

                // Load
                loader.load(this, filename);

                // If failed, exit
                if (loader.isBusy() || (loader.state == Playlist.PlaylistLoader.LoaderState.CANCELLED)) {
                    return result; //null...
                }

                long loadDuration = now - loader.timestamp;
                if ((maxAgeInMilliseconds <= 0) || ((loadDuration >= 0) &&
                        (loadDuration <= maxAgeInMilliseconds))) {
                    // FRESH is stored and AudioService notified here, before onHandleIntent checks
                    // for cancellation.
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Save to file from a specified Playlist object.
     *
     * @param playlist Playlist object which to save into filename.
     * @param filename filename of the playlist to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save uses a new loader wrapping the playlist, which replaces the field, so
            // onDestroy and ACTION_CANCEL act on this one while it writes.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so getStoredStatus in other components sees the new value
     * before the next step on the worker thread runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent iBroadcast = new Intent();
            iBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load becomes the current playlist before receivers are told, so a
            // receiver calling getCurrentPlaylist gets the loaded one.
            currentPlaylist = playlist;
            iBroadcast.putExtra(EXTRA_FILENAME, filename);
            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(iBroadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent iBroadcast = new Intent();
            iBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(iBroadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcasting; the
        // "" + concatenation turns a null filename into the text "null".
        iBroadcast.putExtra(EXTRA_STATUS, "" + status.name());
        iBroadcast.putExtra(EXTRA_FILENAME, "" + filename);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(EXTRA_STATUS, "" + status.name());
        // Unlike the not-loaded broadcast, a null filename or playlist id is left out of the
        // intent rather than sent as text.
        if (filename != null) {
            iBroadcast.putExtra(EXTRA_FILENAME, "" + filename);
        }
        if (playlistId != null) {
            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    private void storeStatus(String fieldName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                Audio453463_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            // Reached on every setStatus call, so each status change is one preferences write
            // under the given key.
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(fieldName, status.name());
                spe.commit();
            }
        }
    }

}
