/*
 * Runs the screen for one audio playlist: it builds or loads the playlist, hands it to
 * AudioService for playback, and uses AudioCacheService to track downloaded copies. onStart binds
 * both services and registers four local broadcast receivers; onStop saves the playlist, unbinds
 * and unregisters them again. Playlists either come straight from four parallel resource arrays or
 * arrive from the Audio453463_PlaylistManager service as LOADED or EXPANDED broadcasts. Either way
 * they go through refreshAdapter into the RecyclerView and through syncServicePlaylist into the
 * player. PlaylistCacheSyncTask runs only after the player, the playlist and a loaded cache map
 * are all present, and reconciles cache entries with files on storage and with what is playing.
 * Context menu actions for ringtone, notification and alarm sounds run a chain of write-settings
 * and storage permission checks, using pendingPermissionType and pendingItemPosition.
 */
package com.miletia.pianosound;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons, and receives track taps and
 * context menu creation callbacks from PlaylistAdapter.
 */
public class Audio453463 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextMenuListener {
    
    /**
     * Holds the request code (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM) while a
     * permission prompt is open; -1 means nothing is pending. It is reset at every end of the
     * prompt: a grant, a refusal, a cancel or a completed action.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the pending permission request applies to; -1 when none. onActivityResult
     * continues only when both this and pendingPermissionType differ from -1.
     */
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when bindService has been called but onServiceConnected has not yet arrived, so onStart
     * does not bind a second time; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    
    /**
     * Toggled by the blink task on every tick. It tells the next tick whether to show or hide the
     * current-time text.
     */
    private boolean timeBlinkOn = false;
    private int displayRotation = -1;
    
    /**
     * True while the track info dialog is meant to be on screen. It is saved in the instance state
     * so onPrepareDialog can refill the dialog after recreation, and it makes onCreate load the
     * playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for the progress dialog. A restored non-null value makes
     * onCreate treat the info as still needed.
     */
    AudioItem pendingInfoItem;
    /**
     * Loader started from onPrepareDialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo when the result arrives.
     */
    InfoLoadTask infoLoadTask;
    
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist is built by the playlist manager service rather than taken directly
     * from resources. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean progressWhenReady;
    
    private static boolean firstRun = true;
    
    /**
     * Shared by every instance, so the parent reachability check is kept by one object across
     * recreations.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks run
     * dialog work back on that thread.
     */
    private final Handler handler = new Handler();
    
    private AudioService audioService;
    /**
     * Receives the player. Once connected it reconciles the activity's playlist with the one the
     * service holds, then runs any autoplay requested by the launch intent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be an AudioServiceBinder; its serviceReference supplies the service
            // instance.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            
            // Controls are redrawn now that the service is known. Until now they showed the
            // disabled "no track" state set up by onStart.
            refreshControls();
            
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                // start the time blink timer
                startTimeBlink();
            }
            
            // hand the playlist over to the service
            if (playlist != null && audioService != null) {
                // The service's playlist is read so the activity can either hand over its own or
                // adopt the one already running.
                Playlist serviceP = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's playlist.
                // The retry count is reset and autoplay is turned off, so nothing starts until a
                // track is picked.
                if (serviceP == null || serviceP.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already runs this same playlist, the activity switches to
                    // the service's instance. Both then share one current index and one player
                    // state, and the adapter is pointed at it as well.
                    if (playlist.isSamePlaylist(serviceP)) {
                        playlist = serviceP;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        
                        // use the playlist instance held by the service
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceP);
                        }
                    }
                }
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra and is used once. For
                // example an extra of 3 plays track 3 and then resets the field to -1, so a later
                // reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // Icons are drawn from the stored modes. Stored preferences win over the playlist's
            // own fields, see getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // The player binding is one of the three conditions startCacheSync waits for, so it is
            // retried here.
            startCacheSync();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    
    /**
     * Feature switches that decide which entries onCreateTrackContextMenu adds and which actions
     * onContextItemSelected performs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    
    /**
     * When true the share action is always shown in the toolbar; otherwise it is removed from the
     * menu.
     */
    private boolean showShareInMenu = true;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Bound cache service; null until cacheServiceConnection connects. Several context actions
     * fall back to plain service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True while the cache service is bound; startCacheSync requires it.
     */
    private boolean cacheBound;
    /**
     * Receives the cache service, makes sure the shared cache file is the open one, merges this
     * activity's older cache into it, and then tries the cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            
            // switch to/create the audio cache
            // Ensures the open cache is "audio_cache.dat". With no cache loaded it is opened
            // directly. A cache already loaded under another name is saved and closed first, so
            // its entries are written out before the switch. With a null or empty filename there
            // is nothing to save, so it is opened directly with true as second argument.
            if (audioCacheService.cache != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                    if (audioCacheService.currentFileName == null
                            || audioCacheService.currentFileName.length() <= 0) {
                        audioCacheService.switchCache("audio_cache.dat", true);
                    } else {
                        audioCacheService.saveCache(audioCacheService.currentFileName);
                        audioCacheService.closeCache(audioCacheService.currentFileName);
                        audioCacheService.switchCache("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.switchCache("audio_cache.dat", false);
            }
            
            // merge this activity's cache into the shared one
            // The per-activity cache file is merged into the shared cache at most once. isNotFound
            // guards against repeating the merge, and nothing is merged when that file is itself
            // the open cache. The loader service receives the filename with MERGE_AND_DELETE set
            // to true.
            if (!AudioCacheService.isNotFound(audioCacheService, "Audio453463_cache.dat")
                    && !"Audio453463_cache.dat".equals(audioCacheService.currentFileName)) {
                Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.miletia.pianosound.extra.FILENAME", "Audio453463_cache.dat");
                mergeIntent.putExtra("com.miletia.pianosound.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(mergeIntent);
            }
            
            // reconcile the playlist's cached items with the cache and the player
            startCacheSync();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // startCacheSync stops running until the service is bound again.
            cacheBound = false;
            pendingAdapter = null;
        }
    };
    private AudioCacheApi pendingAdapter;
    
    /**
     * Builds the analytics event name, "audio_event", from the lowercased type "Audio".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * View references are looked up lazily by their setters. seekBar and titleView are cleared in
     * onStop so they are looked up again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field is non-null only while registered. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and nulls the field, so every registration
     * has a matching removal.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Last text shown as the track title. It is kept even if the view is missing, saved in the
     * instance state, and compared against the "no track" string by refreshControls and the state
     * receivers.
     */
    private String statusText;
    
    /**
     * Each run of the blink task flips the current-time view. Starting from timeBlinkOn false, the
     * first run hides it and sets the flag, and the next run shows it again, which makes a paused
     * position blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    
    /**
     * Stops blinking and forces the time back to visible, so it is never left hidden halfway
     * through a blink. Nothing happens when the time view has not been looked up yet.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Posts the first tick after the timer's interval and marks the timer running. Without the
     * running check a second call would queue the task twice.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            // does nothing if the timer is already running
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }
    
    /**
     * Polls the player position once a second while playing. It reschedules itself only while
     * isPlaying() is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            // A null service or a seekBar cleared by onStop ends the loop without rescheduling.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            
            int progress = audioService.getCurrentPosition();
            // A position of -1 is shown as "0:00" on the time text, while the raw value still goes
            // to the seek bar.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    
    /**
     * Most recent sync task; onStop cancels it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    
    /**
     * Starts the playlist's cache sync once all it reads is there: the bound player, the playlist,
     * and the bound cache service with its map loaded. Called as each of them arrives.
     */
    private void startCacheSync() {
        // audioCacheService is read only after cacheBound has been checked. While the shared
        // "audio_cache.dat" map is still loading, nothing starts; the LOADED broadcast caught by
        // AudioCacheServiceReceiver calls this again.
        if (serviceBound && cacheBound && playlist != null
                && !"audio_cache.dat".equals(audioCacheService.loadingFileName)) {
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio453463.this;
            cacheSyncTask.execute();
        }
    }
    
    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it to "Audio453463_playlist.json". The result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.miletia.pianosound.Audio453463.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio453463_PlaylistManager.class);
        // The manager is first given an item-less playlist carrying the id, modes and class name,
        // which it fills from the resource ids sent below. The id matches the one used for the
        // resource-built playlist in onCreate.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio453463/playlist_0";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio453463_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.miletia.pianosound.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453463_track_files);
        playlistIntent.putExtra("com.miletia.pianosound.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453463_track_titles);
        playlistIntent.putExtra("com.miletia.pianosound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453463_track_descriptions);
        playlistIntent.putExtra("com.miletia.pianosound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453463_track_types);
        playlistIntent.putExtra("com.miletia.pianosound.PlaylistManager.extra.FILENAME", "Audio453463_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why the EXPANDED
        // branch of PlaylistManagerReceiver does not call savePlaylist.
        playlistIntent.putExtra("com.miletia.pianosound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        
        showRefreshProgress();
    }
    
    /**
     * Shows the current playlist in the list, restores the saved scroll position, tries the cache
     * sync, and then runs a pending autoplay if the player is ready. With no service yet, the
     * autoplay values stay set for onServiceConnected to use.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            // The adapter is created on the first call only; later calls just swap its playlist.
            // The activity is passed as context, click listener and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        startCacheSync();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the player is stopped, or paused on another playlist,
                // so a session of this playlist that is playing or paused is not interrupted.
                // autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to autoplay the method returns here, leaving autoPlayPending
                // untouched.
                return;
            }
            autoPlayPending = false;
        }
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453463_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected void onUserLeaveHint() {
        
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private Playlist playlist;
    /**
     * Shared preferences file holding the shuffle and repeat modes. These preferences take
     * precedence over the playlist's fields. Scroll position uses getPreferences instead, which is
     * private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miletia.pianosound.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Returns the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException
     * if the stored string is not a Repeat constant name. The result is null only when no
     * preferences object is returned.
     */
    private Playlist.Repeat loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String rmStr = prefs
                    .getString(PREF_REPEAT_MODE, Playlist.Repeat.OFF.name());
            return Playlist.Repeat.valueOf(rmStr);
        } else {
            return null;
        }
    }
    /**
     * Same as loadRepeatMode, but for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String smStr = prefs.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(smStr);
        } else {
            return null;
        }
    }
    
    /**
     * Scrolls to the first fully visible position saved by saveListScroll, or to 0 if none was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's player state and current index. commit writes synchronously before
     * returning.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Preference value first, then the playlist, then the service, then OFF. Because
     * loadRepeatMode falls back to "OFF" when nothing is stored, the later fallbacks are reached
     * only when no preferences object exists.
     */
    private Playlist.Repeat getRepeatMode() {
        Playlist.Repeat repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.Repeat.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same precedence as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * True only when both exist and the service's playlist is the same playlist as the activity's.
     * Most UI updates from the player are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Sets up views and buttons, restores the track info dialog state, and then obtains a
     * playlist: built directly from resources, loaded through the manager service, or left to a
     * load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio453463_activity_title);
        
        // Inflates the transport controls into the stub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        // set up prev/play/pause/next buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks the accent colour as not yet resolved.
        if (accentColor == -1) {
            accentColor = AppDefaults.getAccentColor(this);
        }
        
        boolean mustGetInfo = false;
        
        // Restores the info dialog contents, the title text and the refresh flags, so dialogs and
        // menu come back as they were. A restored pending item means the info fetch must run
        // again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                mustGetInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // Track to autoplay, or -1. It is consumed by refreshAdapter or onServiceConnected,
            // whichever finds both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // load or create the playlist
        boolean playlistLoading = Audio453463_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {
            
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist is loaded from its saved file. The age limit is 86,400,000
            // ms, which is 24 hours, or 0 when track info must be rebuilt, the strictest limit.
            if (playlistExpandable) {
                // auto-load the playlist
                needRefreshAction = true; // show the refresh option
                long maxAge = 86400000L;
                if (mustGetInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here, synchronously, from the four parallel
                // resource arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio453463/playlist_0";
                builder.state = Playlist.Builder.State.STARTED;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio453463_track_files);
                String[] titles = resources.getStringArray(R.array.Audio453463_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio453463_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio453463_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.STARTED;
                boolean cancelled = false;
                // Items are built only when all four arrays exist and have equal length. For
                // example 5 files, 5 titles, 5 descriptions but 4 types leaves items null. Each
                // type string must name an AudioItem.Type constant, or valueOf throws.
                if (files != null && titles != null && descriptions != null && types != null
                        && files.length == titles.length && files.length == descriptions.length
                        && files.length == types.length) {
                    builder.items = new ArrayList<>(files.length);
                    for (int i = 0; i < files.length; i++) {
                        // The loop stops early if the builder state becomes CANCELLED, and then no
                        // timestamp or FINISHED state is set.
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = files[i];
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = type;
                        builder.items.add(itemBuilder.build());
                    }
                }
                if (!cancelled) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.FINISHED;
                }
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                
                // The playlist is ready now, so the list is filled and autoplay is tried
                // immediately.
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed. The
            // spinner is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio453463_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to use the toolbar theme's icon colours until a palette swatch
        // arrives.
        applyThemeColors(-1);
    }
    
    /**
     * Class names of the parent activities, used for navigation up.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }
    
    /**
     * Builds the two managed dialogs. The info dialog only inflates its view here, and
     * onPrepareDialog fills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so it is not restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                
                return builder.create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader and drops the pending
                        // item. removeDialog discards the dialog, so the next showDialog creates a
                        // fresh one.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * For the info dialog, copies the trackInfo strings into the views. For the progress dialog,
     * starts the loader that fetches the info for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the "no title" string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) is shown with its
                // heading and separator only when its text is non-empty; otherwise all three are
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its text.
                            scrollView.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Picks a loader by item type: live streams use StreamInfoLoader, assets use
            // AssetInfoLoader, and anything else uses ShoutcastInfoLoader on the item's uri.
            if (pendingInfoItem != null) {
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem.type.isLiveStream()) { // is stream
                    // A stream whose uri equals lastBadHtml is not fetched again; the dialog opens
                    // with empty metadata straight away.
                    if (isNewHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        Callback<TrackMetadata> callback = new Callback<TrackMetadata>() {
                            @Override
                            public void onFinished(final TrackMetadata
                                    trackMetadata) {
                                showTrackInfo(infoItem, trackMetadata);
                            }
                        };
                        StreamInfoLoader streamLoader = new StreamInfoLoader(callback);
                        infoLoadTask = streamLoader;
                        streamLoader.execute(infoItem.uri);
                        return;
                    }
                    showTrackInfo(infoItem, TrackMetadata.empty());
                } else {
                    pendingInfoItem = infoItem;
                    Callback<TrackMetadata> callback = new Callback<TrackMetadata>() {
                        @Override
                        public void onFinished(final TrackMetadata
                                trackMetadata) {
                            showTrackInfo(infoItem, trackMetadata);
                        }
                    };
                    if (infoItem.isAsset()) { // is asset
                        AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                        infoLoadTask = assetLoader;
                        try {
                            String filePath = infoItem.uri;
                            // Assets sit under playlist.audioFolder when one is set. For example
                            // audioFolder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String audioPath = playlist.audioFolder;
                            if (audioPath != null && !("".equals(audioPath))) {
                                filePath = audioPath + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetLoader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(infoItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else { // is a web page
                        ShoutcastInfoLoader shoutcastLoader = new ShoutcastInfoLoader(callback);
                        infoLoadTask = shoutcastLoader;
                        shoutcastLoader.execute(infoItem.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Label for a RingtoneManager type, used inside error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * Preference keys; "PLAYLIST_MODE" stores the shuffle mode and "REPEAT_MODE" the repeat mode.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * Records the text in statusText even when the title view cannot be found, so the saved state
     * and later comparisons still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Saves the pending info item, the info dialog texts and flags, and the title text. The
     * dialog's scroll offset is read only while the dialog is showing; otherwise no offset is
     * stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * On returning to an expandable playlist, the ad helper is reset, and the playlist is expanded
     * again or reloaded, depending on the status stored by the manager. Any other status leaves it
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio453463_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload with the same 24-hour age limit as onCreate.
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are written on every pause, so they survive both
        // recreation and process death.
        saveListScroll();
        retainingInstance = false;
    }
    
    /**
     * Binds both services and registers the receivers; each step is skipped if already done. The
     * last step draws the controls in their current state.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.miletia.pianosound.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.miletia.pianosound.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        
        // listen for changes in the audio service
        if (audioServiceReceiver == null) {
            // Player events: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.miletia.pianosound.broadcast.STATE_CHANGED");
            filter.addAction("com.miletia.pianosound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miletia.pianosound.broadcast.POSITION_CHANGED");
            filter.addAction("com.miletia.pianosound.broadcast.TRACK_CHANGED");
            filter.addAction("com.miletia.pianosound.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // listen for changes in the ringtone setter service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.pianosound.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miletia.pianosound.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // listen for changes in the playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // listen for the cache service's loaded maps
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.pianosound.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        
        // Drawn once here so the controls show the disabled "no track" state until the player
        // connects.
        refreshControls();
    }
    
    /**
     * Saves the playlist, stops the cache sync, unbinds both services, unregisters every receiver,
     * and drops the cached views. The refresh spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // Saving is skipped while the manager is already saving or expanding, since it writes the
        // file itself then.
        if (playlistExpandable &&
                !Audio453463_PlaylistManager.isSavingOrExpanding(this)) {
            // save the playlist
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // stop listening for changes in the audio service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        
        // stop listening for changes in the audio service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // These views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        
        hideRefreshProgress();
        
    }
    
    private int toolbarColor;
    /**
     * Looks up the current-time view on first use and keeps it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * A swatch colour of -1 means none was found. Otherwise the controls bar takes the swatch as
     * its background, and the icons use primaryColor, or the theme colours when that is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }
    
    /**
     * Cancels any running info loader and drops the service reference before the activity is torn
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Set from AppDefaults in onCreate; also passed when looking up the app name for share text.
     */
    int accentColor = -1;
    /**
     * Refresh menu item, or null when the menu has not been built or the item was removed.
     * showRefreshProgress depends on it.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Share is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the submenu entry matching the current modes. For example, repeat ONE_TRACK checks
     * repeat_mode_single, and any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.Repeat repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Pushes the mode to the player and to the playlist, redraws the icon, and stores it. Because
     * getRepeatMode reads preferences first, the stored value is what makes the change stick. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.Repeat mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Sets the shuffle mode on both playlists and reshuffles when turning shuffle on, then redraws
     * the icon and stores the mode, as setRepeatMode does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                // reuse the activity's shuffle order if it fits the service playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size()
                                == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffled = true;
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * If the menu item does not exist yet, progressWhenReady records the request and
     * onCreateOptionsMenu shows the spinner later; otherwise the item's action view is swapped for
     * the progress layout.
     */
    private void showRefreshProgress() {
        progressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }
    
    /**
     * Restores the normal refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }
    
    /**
     * Asks the manager service to read "Audio453463_playlist.json" if it is no older than
     * maxAgeMillis. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.miletia.pianosound.Audio453463.PlaylistManager.action.LOAD", null, this,
                Audio453463_PlaylistManager.class);
        intent.putExtra("com.miletia.pianosound.PlaylistManager.extra.FILENAME", "Audio453463_playlist.json");
        intent.putExtra("com.miletia.pianosound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Redraws the seek bar, times, title and play/pause buttons from the player. The seek bar is
     * looked up again on every call.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no player, or with the player on another playlist, everything resets to the
            // idle state and the list is redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                stopTimeBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // set the max value
                    seekBar.setMax(audioService.getDuration());
                    // display the title
                    if (titleView == null || statusText == null || statusText.equals(getString(
                            R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    // The player reports -1 when it has no position; that case shows 0 and "0:00".
                    if (current != -1) {
                        seekBar.setProgress(current);
                        timeString = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    int total = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if (total != -1) {
                        totalTimeString = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totalTimeString);
                    
                    // While playing, a one-second poll is started to keep the bar moving.
                    if (audioService.isPlaying()) {
                        // keep the seekbar updated while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // set up seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing.
                        // The time text follows the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Track index to autoplay, or -1. It is set from the launch intent and cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the first track should autoplay once the playlist and service are both ready;
     * cleared once consumed.
     */
    private boolean autoPlayPending;
    /**
     * One toast is reused, so each new message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Initial icon colours; applyThemeColors replaces them whenever a colour is passed or a
     * toolbar theme is found.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Makes the position current, then has the player play it from this activity's playlist. The
     * item is looked up through the adapter; if no item is found nothing goes to the player,
     * though the current index has already changed.
     */
    private void playTrackAt(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackPosition);
        }
        
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The PLAY intent carries the index, and the service plays that track from the
                // playlist it was just given.
                playIntent.putExtra("com.miletia.pianosound.extra.TRACK_INDEX", trackPosition);
                startService(playIntent);
                
                // Clearing titleView makes refreshControls replace the title with the new track's
                // now-playing text.
                titleView = null;
                // If the player is not bound, it is bound with the same intent and
                // onServiceConnected redraws the controls; otherwise they are redrawn now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }
    
    /**
     * Shows the text on the shared toast; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Before API level 23 the permission to change system sounds needs no runtime grant, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // this permission is only needed on Marshmallow and above
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Remembers the action, then asks for confirmation. OK opens the system screen for this
     * package's write-settings permission, and onActivityResult resumes the flow. Any other
     * button, or cancelling the dialog, clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingItemPosition = position;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.miletia.pianosound"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        });
    }
    
    /**
     * Requires external storage mounted read-write. A read-only mount fails here, unlike in the
     * cache sync.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }
    
    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; false only on devices that report no phone radio.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Checks, in order, storage, playlist, a valid position and a non-stream item, showing a toast
     * on the first failure. Only then does it hand the item, audio folder and type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds skip the phone check; only the ringtone type
                    // needs isNotGsmPhone to be true.
                    if (isNotGsmPhone() || type != RINGTONE_TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.miletia.pianosound.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.miletia.pianosound.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.miletia.pianosound.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Picks the icon colours, then paints every control. Primary colour goes to transport buttons
     * and texts, secondary to the shuffle and repeat indicators, which updateShuffleIcon and
     * updateRepeatIcon switch to primary when active.
     */
    private void applyThemeColors(int color) {
        // -1 means no explicit colour: the toolbar theme's primary icon colour is used if the
        // theme exists; otherwise primaryColor keeps its previous value.
        if (color == -1) {
            // restore the original color from theme
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryIconColor(ThemeUtils.getStyledContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary colour equals the primary unless a toolbar theme exists to derive a
        // secondary shade from it.
        secondaryColor = primaryColor;
        
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryIconColor(
                    ThemeUtils.getStyledContext(this, toolbarTheme), primaryColor);
        }
        
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }
    
    /**
     * Looks up the total-time view on first use and keeps it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * SEQUENTIAL shows the plain shuffle drawable in the secondary colour. SHUFFLE keeps the
     * current drawable and tints it with the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF uses the plain repeat drawable in the secondary colour. ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending in the primary colour.
     */
    private void updateRepeatIcon(Playlist.Repeat repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = primaryColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // lighter if repeat is off
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(
                            this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Routes the transport and indicator buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play always hands this activity's playlist to the player and plays its current
                // index, or 0 with no playlist, so pressing play takes over from another playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.miletia.pianosound.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.miletia.pianosound.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // Previous and next go to the player only while this playlist is playing.
                // Otherwise just the local current index moves and the list is redrawn, so the
                // selection changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.Repeat repeatMode = getRepeatMode();
                
                switch (repeatMode) {
                    // Going in this order: Off - Song - Playlist - (Off)
                    case OFF:
                        setRepeatMode(Playlist.Repeat.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.Repeat.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.Repeat.OFF,
                                getString(R.string.repeat_is_off));
                }
        }
    }
    
    /**
     * The RingtoneManager type values, passed to SetRingtoneService as the sound type and to
     * getTypeLabel.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    
    // permission request codes for the ringtone, notification and alarm actions
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Each value is also passed as the requestCode of requestPermissions and returns in
     * onRequestPermissionsResult, so the switch there can pick the sound type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    
    /**
     * Every entry uses the track position as its item id and the action as its group id, and
     * onContextItemSelected reads both back. Invalid positions get no menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // ignore positions that are not a valid track
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } else {
            return; // not a valid track
        }
        
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_GROUP_ID, position,
                    CONTEXT_DEFAULT_ORDER, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Add items to context menu
        if (ringtoneEnabled && isNotGsmPhone()) {
            menu.add(CONTEXT_RINGTONE_GROUP_ID, position,
                    CONTEXT_DEFAULT_ORDER, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_NOTIFICATION_GROUP_ID, position,
                    CONTEXT_DEFAULT_ORDER, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_ALARM_GROUP_ID, position,
                    CONTEXT_DEFAULT_ORDER, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_SHARE_GROUP_ID, position,
                    CONTEXT_DEFAULT_ORDER, R.string.audio_context_menu_share);
        }

    }
    
    /**
     * Negative positions are ignored; otherwise the tapped track plays immediately.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Group ids identify the context menu action.
     */
    private static final int CONTEXT_TRACK_GROUP_ID = 6;
    private static final int CONTEXT_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_SHARE_GROUP_ID = 4;
    
    /**
     * Further group ids handled in onContextItemSelected for cache downloads and playback control.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_STOP_GROUP_ID = 17;
    private static final int CONTEXT_REWIND_GROUP_ID = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE_GROUP_ID = 19;
    
    private static final int CONTEXT_DEFAULT_ORDER = 0;
    /**
     * Builds the share text: title, then the non-empty parts among artist, album and year in
     * parentheses, then the uri when shouldShareUri says to. For example "Etude" with no artist,
     * album "Op 10" and year "1833" gives "Etude (Op 10, 1833)". With no title, only the uri is
     * used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                trackDescription = title;
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, trackDescription);
    }
    
    /**
     * Runs the action once storage write permission is granted. Without it, either a rationale
     * dialog is shown first, or the system prompt is opened directly, and
     * onRequestPermissionsResult finishes the action.
     */
    private void handleStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // request the permission if we have not been granted it
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the pending type, so the result
                                // handler knows which sound to set.
                                ActivityCompat.requestPermissions(Audio453463.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                // Ask for permission. It will be auto answered if
                // it was permanently denied.
                
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the sound is set right away and the pending values are
            // cleared. An unknown type does nothing.
            switch (type) {
                case REQUEST_RINGTONE:
                    setAsRingtone(position, Audio453463.RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(position, Audio453463.RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(position, Audio453463.RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemPosition = -1;
        }
    }
    
    /**
     * The item id holds the track position set by onCreateTrackContextMenu, and the group id picks
     * the action. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) { // a track item was selected
            switch (item.getGroupId()) {
                case CONTEXT_TRACK_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only the item is recorded here; onPrepareDialog for the progress
                            // dialog starts the actual fetch.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        // Changing system sounds first needs the write-settings permission on
                        // newer systems, then storage permission.
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent share = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                
                                // Falls back to the app name when the description comes out empty.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            AppDefaults.getAppName(this, accentColor));
                                }
                                
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Downloads the track and then plays it: the cache service receives a
                // PendingIntent carrying the PLAY intent, which holds the track index, playlist
                // id, manager prefix and title, plus a second PendingIntent that reloads the
                // playlist file.
                case CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // download and then play
                            int requestCode = RequestCodeGenerator.next();
                            
                            String trackTitle = audioItem.title;
                            
                            Intent playIntent = new Intent("com.miletia.pianosound.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.miletia.pianosound.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.miletia.pianosound.extra.PLAYER_TYPE", 0);
                            
                            if (playlist != null) {
                                playIntent.putExtra("com.miletia.pianosound.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.miletia.pianosound.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio453463_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.miletia.pianosound.extra.TITLE", trackTitle);
                            }
                            Intent playlistLoadIntent = Audio453463_PlaylistManager
                                    .createLoadIntent(this, "Audio453463_playlist.json");
                            playIntent.putExtra("com.miletia.pianosound.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodeGenerator.next(),
                                            playlistLoadIntent, 0));
                            PendingIntent playAfter =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playAfter != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            playAfter);
                                } else {
                                    Intent downloadIntent = new Intent("com.miletia.pianosound.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.miletia.pianosound.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.miletia.pianosound.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.miletia.pianosound.extra.AUTOPLAY_INTENT",
                                            playAfter);
                                    startService(downloadIntent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without playback, sent directly to the bound service or else as a
                // DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.miletia.pianosound.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miletia.pianosound.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.miletia.pianosound.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                                // Cancellation is sent only for entries still QUEUED or
                                // DOWNLOADING. The request names the uri, the current time and the
                                // open cache file.
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.miletia.pianosound.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.miletia.pianosound.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.miletia.pianosound.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.miletia.pianosound.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFileName);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Removes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXT_DELETE_FROM_CACHE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.miletia.pianosound.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.miletia.pianosound.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Both ids of the play/pause group play the track at the position.
                case CONTEXT_PLAY_PAUSE_GROUP_ID:
                case CONTEXT_PLAY_PAUSE_GROUP_ID + 1:
                    playTrackAt(position);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_PAUSE_GROUP_ID:
                    // Pause and stop act only when the position is the current track of the
                    // playlist the player is running.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case CONTEXT_STOP_GROUP_ID:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case CONTEXT_REWIND_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        // For the running track the player seeks to 0; in both cases the stored
                        // playback position resets to 0, and the list is redrawn so it shows the
                        // reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    private static final int CONTEXT_PLAY_PAUSE_GROUP_ID = 14;
    
    /**
     * Handles the mode submenus, refresh, share and stop. retVal false also passes the item on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat entries do nothing without a playlist, and are then passed on.
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries are applied and then still passed on to the superclass.
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListScroll();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String trackDescription = "";
                // While the player has a track, the share text comes from its now-playing text,
                // unless that is "no track", plus the uri when the item allows sharing it.
                // Otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackDescription = describeTrack(audioItem);
                }
                
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, accentColor));
                }
                
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(share);
                
                retVal = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                retVal = false;
                break;
        }
        return retVal || super.onOptionsItemSelected(item);
    }
    
    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String currentHtml) {
        if (currentHtml != null &&
                !currentHtml.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Loads the ad into the content ad layout when loading was delayed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }
    
    /**
     * After the write-settings screen closes, the flow continues to the storage check if the
     * permission is now granted and an action is still pending; otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Audio453463.REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemPosition != -1) {
                        handleStoragePermission(pendingPermissionType, pendingItemPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Each of the three codes sets its sound type on grant. The pending values are cleared after
     * every result, including denials and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemPosition, Audio453463.RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemPosition, Audio453463.RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemPosition, Audio453463.RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemPosition = -1;
    }
    
    /**
     * Called from loader callbacks. The loader state is cleared at once, and the dialog work is
     * posted to the main thread: remove the spinner, fill the trackInfo fields, and show the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem infoItem, final TrackMetadata trackMetadata) {
        infoLoadTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcastInfo = "";
                    // With real metadata, the song title is appended after two line separators,
                    // for example "Radio", blank line, "Tune", and the stream status and listener
                    // figures become the stream section. A non-zero streamStatus reads as online.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        
                        String title = infoItem.title;
                        if (trackMetadata.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        trackInfoTitle = title;
                        
                        String statusName;
                        if (trackMetadata.streamStatus != 0) {
                            statusName = getString(R.string.metadata_status_online);
                        } else {
                            statusName = getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfo = statusName + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = infoItem.title;
                    }
                    
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(infoItem.uri);
                }
            });
        }
    }
    
    /**
     * The manager saves whatever playlist it was given as current, so the activity's playlist is
     * set just before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miletia.pianosound.Audio453463.PlaylistManager.action.SAVE", null, this,
                Audio453463_PlaylistManager.class);
        intent.putExtra("com.miletia.pianosound.PlaylistManager.extra.FILENAME", "Audio453463_playlist.json");
        Audio453463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Hands a newly loaded playlist to the audio service, keeping the track
     * that is currently playing selected when the playlist is the same one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {
                Playlist.verify();
                Playlist current = playlist;
                // Unchanged means the activity playlist is the very instance the player runs, or
                // every listed field is equal. A null activity playlist counts as changed.
                boolean unchanged = true;
                if (current != runningPlaylist) {
                    if (current != null) {
                        unchanged = ObjectUtils.equal(runningPlaylist.activityClassName, current.activityClassName)
                                && ObjectUtils.equal(runningPlaylist.id, current.id)
                                && ObjectUtils.equal(runningPlaylist.source, current.source)
                                && ObjectUtils.equal(runningPlaylist.audioFolder, current.audioFolder)
                                && ObjectUtils.equal(runningPlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(runningPlaylist.timestamp, current.timestamp)
                                && ObjectUtils.equal(runningPlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(runningPlaylist.currentPosition, current.currentPosition)
                                && ObjectUtils.equal(runningPlaylist.items, current.items)
                                && ObjectUtils.equal(runningPlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // If the player runs a different playlist, it keeps it and the new playlist is
                    // not handed over.
                    if (!runningPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = runningPlaylist.getCurrentIndex();
                    // The running index is kept when it still points at the item the player
                    // reports. Otherwise the playing item is looked up in the new playlist, first
                    // by equality and then by uri ignoring case. For example a playing "song.mp3"
                    // matches "SONG.MP3" at index 4.
                    if (index == -1 || !AudioItem.isSameItem(runningPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // look the playing track up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied; with no match the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the player's state, so the list shows playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument;
     * cancelListener handles back or outside taps.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * Shows pause only when playing and the player runs this playlist; in every other case play is
     * shown. For example, playing another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            show = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Contents of the info dialog, kept in fields so they survive recreation through the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * Read by isNewHtml and restored from the "LastBad7Html" state key. volatile makes a write on
     * one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    
    /**
     * Root view of the info dialog, inflated in onCreateDialog.
     */
    private View trackInfoView;
    
    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.pianosound.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miletia.pianosound.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Applies playlists produced by the manager service and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the player's playlist with
                // the old one. It is true when the player has none or runs the same one.
                boolean reloadingCurrentPlaylist = (
                        audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Stored modes override those read from the file.
                final Playlist.Repeat repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio453463_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters here: the player is synced first, then the list and icons are
                    // drawn and the playlist is saved. A player that ran the old copy is given the
                    // new one, and finally the controls are redrawn.
                    syncServicePlaylist(playlist);
                    // populate the view with the playlist
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    savePlaylist();
                    
                    if (reloadingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        // start the time blink timer
                        startTimeBlink();
                    }
                }
            } else if ("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except no save, since the manager saves after
                // expanding, and the spinner is hidden at the end.
                final boolean reloadingCurrentPlaylist = (
                        audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.Repeat repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio453463_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // populate the view with the playlist
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (reloadingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.miletia.pianosound.Audio453463.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.miletia.pianosound.PlaylistManager.extra.STATUS");
                // valueOf throws if the status string is not a PlaylistStatus name. Only
                // ERROR_EXPANDING needs action: the spinner is hidden.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * A cache map finished loading, so the sync that waited on loadingFileName can now run.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }
    
    /**
     * Mirrors player events in the controls. Every event is ignored while the player runs another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // display the playing track based on the state
            if (!isPlayingThisPlaylist()) {
                return; // wrong playlist is playing
            }
            if ("com.miletia.pianosound.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.miletia.pianosound.extra.STATE");
                intent.getIntExtra("com.miletia.pianosound.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant, or valueOf throws.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is cleared, unless it already shows "no track".
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button appears while preparing, before any audio is heard.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // A full redraw sets the new track's duration and title and restarts the
                        // position poll.
                        refreshControls(); // displays the title, duration etc. for the track
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // start the time blink timer
                        startTimeBlink();
                        break;
                }
                // Every state change redraws the list so per-row play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miletia.pianosound.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra is in the player's position units and formatted like
                    // the polled position; it defaults to 0.
                    int progress = intent.getIntExtra("com.miletia.pianosound.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String currentTimeString = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTimeString);
                }
            } else if ("com.miletia.pianosound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.miletia.pianosound.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". Text arriving while the player is stopped and a
                // title is showing clears the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // playback is stopped, so clear the title
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.miletia.pianosound.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miletia.pianosound.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.miletia.pianosound.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Reconciles each playlist item's cache entry, off the main thread, with the files on storage
     * and with what the player is doing. activity must be set before execute, and the task reads
     * the activity's fields directly.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio453463 activity;
        
        @Override
        protected final Object doInBackground(Object... params) {
            boolean anyChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                // For file checks, external storage counts as usable when mounted read-write or
                // read-only.
                boolean isExtRW = Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isRunningPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    
                    AudioItem playingAudioItem = null;
                    // For a playlist the player is not running, an empty item stands in as
                    // playing, so no row matches.
                    if (isRunningPlaylist) {
                        playingAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        playingAudioItem = AudioItem.empty();
                    }
                    
                    int itemCount = activity.playlist.getCount();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation from onStop is checked before every item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsRunning = false;
                            if (playingAudioItem != null && audioItem.uri != null
                                    && playingAudioItem.uri != null) {
                                // Rows are matched to the playing item by uri, after
                                // AudioItem.stripParams and ignoring case.
                                String itemWithoutParams = AudioItem.stripParams(audioItem.uri);
                                String playingWithoutParams = AudioItem.stripParams(playingAudioItem.uri);
                                if (itemWithoutParams.equalsIgnoreCase(playingWithoutParams)) {
                                    itemIsRunning = true;
                                }
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                
                                // A requested entry whose file is missing, or whose storage is
                                // unavailable, loses its persistent flag. An unrequested
                                // DOWNLOADED entry becomes persistent if the file exists, or drops
                                // to NONE if not.
                                if (cacheItem.requested) { // explicit request
                                    if (!(isExtRW && activity.cachedFileExists(cacheItem.fileName))) {
                                        // change the cache status to not requested
                                        activity.audioCacheService.setItemPersistent(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isExtRW && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    anyChanged = true;
                                }
                                
                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // Queued entries are downloaded only while the network is up, and
                                // only for downloadable items that are not live streams.
                                if (networkAvailable && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING ||
                                        cacheItemStatus == CacheItem.Status.STREAMING)
                                        && (!isRunningPlaylist ||
                                        !itemIsRunning)) {
                                    // Entries still marked PLAYING or STREAMING that are not the
                                    // running track are set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            
                            // The running track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isRunningPlaylist) {
                                if (itemIsRunning) {
                                    CacheItem.Status cacheStatus;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheStatus = CacheItem.Status.STREAMING;
                                        } else {
                                            cacheStatus = CacheItem.Status.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        cacheStatus = CacheItem.Status.PAUSED;
                                    } else {
                                        // Any other player state, for example preparing or
                                        // stopped, leaves the entry untouched.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, cacheStatus);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run. Requested entries whose file
                    // still exists and unrequested entries not DOWNLOADED are skipped.
                    int itemCount = activity.playlist.getCount();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.requested) { // explicit request
                                    // file may be deleted or not readable
                                    if (isExtRW && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // change the cache status to not requested
                                    activity.audioCacheService.setItemPersistent(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExtRW && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            // True when any entry was changed.
            return anyChanged;
        }
        
        @Override
        protected final void onPostExecute(Object ret) {
            Boolean anyChanged = (Boolean) ret;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
}
