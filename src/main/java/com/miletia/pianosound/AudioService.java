/*
 * Owns one MediaPlayer and a state machine (Stopped, Preparing, Playing, Paused) that
 * onStartCommand actions, the player's callbacks and a delayed retry drive, all on the main
 * thread. playCurrentTrack is the hub: it resets the player, broadcasts the new track and text,
 * picks a data source, and prepares asynchronously. onPrepared then starts playback and
 * onCompletion asks the playlist for the next track. A failure retries up to MAX_RETRIES times,
 * then stops with an error. Each state change is mirrored into playlist.playerState and broadcast.
 */
package com.miletia.pianosound;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled asset from the playlist's
 * audioFolder, a remote file (its cached copy when there is one) or a stream. A screen binds it
 * through AudioServiceBinder, starts it with the actions that the get…Action() methods return,
 * and follows it through the local broadcasts it sends on every change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.miletia.pianosound.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.miletia.pianosound.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.miletia.pianosound.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.miletia.pianosound.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.miletia.pianosound.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.miletia.pianosound.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miletia.pianosound.broadcast" +
            ".NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.miletia.pianosound.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.miletia.pianosound.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.miletia.pianosound.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.miletia.pianosound.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.miletia.pianosound.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.miletia.pianosound.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.miletia.pianosound.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.miletia.pianosound.extra.ERROR_MESSAGE";

    /** The audio cache that the screens open, which holds the downloaded tracks. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** How many times a track that failed to prepare is tried again before the error is told. */
    private static final int MAX_RETRIES = 3;
    /**
     * The delay is fixed, so a track that keeps failing is given up after three retries, about
     * three seconds of waiting plus preparation time.
     */
    private static final long RETRY_DELAY_MILLISECONDS = 1000L;

    /** The instance that runs, for the playlist manager's notifications; null when none does. */
    private static volatile AudioService runningService;

    /**
     * The retries made since the current track last prepared. Clients set it to 0 when the user
     * acts, so that the user's request gets all its retries.
     */
    public int retryCount;

    private final IBinder binder = new AudioServiceBinder<>(this);
    /**
     * Bound to the main looper, so retries and handed-over playlists run on the thread where
     * onStartCommand runs and the MediaPlayer is created. That thread gets the player's callbacks
     * too, so no locking is needed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer mediaPlayer;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    /** Set while a retry waits; a client clears it with setAutoPlay(false) to call the retry off. */
    private boolean autoPlay;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // autoPlay is false after stop, or after a client called the retry off while it
            // waited; the run then does nothing.
            if (autoPlay) {
                autoPlay = false;
                playCurrentTrack();
            }
        }
    };

    /**
     * Hands a newly loaded instance of a playlist to the running service, if that is the playlist
     * it plays. May be called from any thread.
     */
    public static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands a newly expanded instance of a playlist to the running service, if that is the
     * playlist it plays. May be called from any thread.
     */
    public static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        // Read once into a local, since another thread can change the field between the null check
        // and the post.
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            // Posting moves the change onto the main thread, where the playlist field is otherwise
            // read and written.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The latest created instance wins; onDestroy clears the field only if it still points at
        // this one.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Without this, a pending retry could call playCurrentTrack after destruction and create a
        // new player.
        handler.removeCallbacks(retry);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * PLAY takes the TRACK_INDEX extra (without it, the playlist's current track). The START
     * action, used to bind, and the PLAYER_TYPE extra ask for nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // -1 means the playlist's current track, as play reads it.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // When previous or next returns false, the track does not change and nothing is
                // broadcast.
                if (playlist != null && playlist.previous()) {
                    changeTrack();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                    changeTrack();
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated just to receive
        // a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the track is played from its remote uri rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track that plays goes on; the playlist's tracks play from the next PLAY on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Setting it false lets a posted retry run and return without playing. Setting it true has no
     * effect until onFailure posts a retry.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.Repeat getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported, and setRepeatMode is ignored.
        return (playlist == null) ? Playlist.Repeat.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.Repeat repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // The MediaPlayer is asked only in Playing or Paused, the states in which it holds a
        // prepared source.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The requested position is broadcast at once, not when the seek completes.
            mediaPlayer.seekTo(position);
            Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * Resumes when paused on the item at the index, goes on when it already plays it, and
     * otherwise starts it (again, if it was preparing or waiting for a retry).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Example: paused on track 2, PLAY with index 2 resumes it, while PLAY with index 3 starts
        // track 3. PLAY with index 2 while track 2 is preparing prepares it again from the start.
        playlist.setCurrentIndex(index);
        boolean sameItem = AudioItem.isSameItem(item, currentItem);
        if (sameItem && state == State.Paused) {
            mediaPlayer.start();
            setState(State.Playing);
        } else if (!sameItem || state != State.Playing) {
            playCurrentTrack();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(retry);
        // Clearing autoPlay as well as removing the callback also covers a retry that is about to
        // run.
        autoPlay = false;
        if (mediaPlayer != null) {
            // reset keeps the player object for reuse; only onDestroy releases it.
            mediaPlayer.reset();
        }
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        setState(State.Stopped);
        // A client that is still bound keeps the service alive past stopSelf, and the service ends
        // once it unbinds.
        stopSelf();
    }

    /**
     * Plays the playlist's new current track; stopped, it only tells that the current track moved.
     */
    private void changeTrack() {
        if (state == State.Stopped) {
            // Sending Stopped again broadcasts STATE_CHANGED, which is the only signal that the
            // current index moved while nothing plays.
            setState(State.Stopped);
        } else {
            playCurrentTrack();
        }
    }

    private void playCurrentTrack() {
        // Any pending retry is dropped, because this call already plays the track the retry would
        // have played.
        handler.removeCallbacks(retry);
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            // When the playlist gives no current item, the service stops.
            stop();
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            // reset returns the player to idle, the state that setDataSource needs, whether it was
            // playing, prepared or in error.
            mediaPlayer.reset();
        }
        nowPlayingText = (currentItem.title == null || currentItem.title.length() == 0)
                ? currentItem.uri : currentItem.title;
        Intent trackChanged = createBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        localBroadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        localBroadcastManager.sendBroadcast(textChanged);
        // Preparing makes isPrepared false, so position, duration and seek are refused until
        // onPrepared.
        setState(State.Preparing);
        try {
            setDataSource(currentItem);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A missing asset or an unreadable file counts as a failure, like a player error, and
            // gets the same retries.
            onFailure();
        }
    }

    /**
     * A bundled asset is opened from the playlist's audioFolder; a remote track is played from
     * its file in the audio cache, else streamed.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String path = item.uri;
            // Example: audioFolder "music" and uri "a.mp3" open the asset "music/a.mp3", while an
            // empty folder opens "a.mp3".
            if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                path = playlist.audioFolder + "/" + path;
            }
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // setDataSource takes what it needs from the descriptor before returning, so the
                // descriptor is closed at once.
                descriptor.close();
            }
        } else {
            String path = getCachedPath(item.uri);
            if (path != null) {
                mediaPlayer.setDataSource(path);
            } else {
                mediaPlayer.setDataSource(item.uri);
                // streaming is set only after setDataSource returns, so a uri that throws leaves
                // it false.
                streaming = true;
            }
        }
    }

    /**
     * The file that the audio cache holds for the uri, or null when it holds none.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // Only the screens' cache file is consulted, and only if it is already registered. When
        // that cache is not loaded, the track streams.
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            // isCached looks only at the map, so the file's existence is checked here as well. A
            // deleted file falls back to streaming.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A successful prepare gives the next failure a full set of retries.
        retryCount = 0;
        player.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes choose the next track; with none,
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.next(Playlist.ChangeReason.END_OF_TRACK)) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true tells MediaPlayer that the error is handled, so onCompletion is not
        // called after it.
        onFailure();
        return true;
    }

    /**
     * Tries the track again later while retries are left; then stops and tells the error.
     */
    private void onFailure() {
        // Example: at retryCount 0, 1 and 2 a retry is posted, raising the count to 3. The fourth
        // failure stops and broadcasts the error.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            autoPlay = true;
            handler.postDelayed(retry, RETRY_DELAY_MILLISECONDS);
        } else {
            // The message is built before stop, because stop clears nowPlayingText.
            String message = getString(R.string.error_unable_to_play, nowPlayingText);
            stop();
            Intent intent = createBroadcast(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Takes the new instance of the playlist it plays, on the track it plays.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Only a different instance that isSamePlaylist matches to the held playlist is adopted.
        if (newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist)) {
            for (int i = 0; i < newPlaylist.getCount(); i++) {
                // The current track is found by uri. If the new instance lacks it, the instance
                // keeps its own current index.
                if (AudioItem.isSameItem(newPlaylist.getItem(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
            // The new instance takes over the player state, which setState keeps in step from then
            // on.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // Keeps playerState on the held playlist equal to state after every change.
            playlist.playerState = state;
        }
        Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so filters that list that category receive it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
