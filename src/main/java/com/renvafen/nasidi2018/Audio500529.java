/*
 * Runs an Android screen that lists a playlist of audio tracks, drives a bound player service with
 * play, pause, seek, previous and next, and offers per-track actions from a long-press menu:
 * download, cancel or remove a cached copy, share, show track info, and set a track as ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays or, when
 * those arrays mark it expandable, loaded or expanded by a separate playlist manager service whose
 * results come back as local broadcasts. onStart binds the player and cache services and registers
 * four local receivers, and onStop saves, unbinds and unregisters them, so every callback that
 * touches audioService or audioCacheService checks for null. When either service connects, a
 * background sync task brings cache entries in line with the files on disk and the player's state.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local and the
 * service's playlist whenever they change.
 */
package com.renvafen.nasidi2018;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Handles its own button clicks and receives row taps and row long-press menu requests from
 * PlaylistAdapter, which is given this activity three times when refreshPlaylistAdapter constructs
 * it.
 */
public class Audio500529 extends AndromoActivity implements View.OnClickListener,
                                         PlaylistAdapter.PlaylistRowClickListener, PlaylistAdapter.PlaylistCallback {

    public static final String EXTRA_NOTIFICATION = "fromNotification";
    /**
     * Intent extra holding the index of a track to start once the player service is bound;
     * onCreate reads it into autoPlayTrack, with -1 meaning none.
     */
    public static final String EXTRA_AUTOPLAY = "AutoPlayTrack";
    /**
     * Keys of the instance-state bundle. Each is written in onSaveInstanceState and read back in
     * onCreate, so renaming a key on one side only loses that value across a rotation or process
     * restore.
     */
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TASK_TRACK = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_LAST_BAD_URL = "LastBad7Html";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Name of the shared-preferences file that keeps the shuffle and repeat modes, opened by
     * getModePreferences. The list scroll row, player state and current track go to the activity's
     * own getPreferences file instead, under PREF_LIST_INDEX, PREF_PLAYER_STATE and
     * PREF_CURRENT_TRACK.
     */
    private static final String PREFS_NAME = "com.renvafen.nasidi2018.AudioActivity";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File the playlist manager loads, expands into and saves. The same name goes into every load,
     * expand and save intent and into the load intent nested in getAutoPlayIntent, so all of them
     * work on one file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio500529_playlist.json";
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog trio:
     * DIALOG_GETTING_TRACK_INFO shows progress while a lookup runs, and DIALOG_TRACK_INFO shows
     * its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Milliseconds between seekUpdater polls; with 1000 the elapsed-time label and seek bar move
     * once per second while playing.
     */
    private static final int REFRESH_INTERVAL = 1000;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Storage permission request codes. The three matching long-press group ids reuse them, so the
     * group picked in onContextItemSelected passes straight on as the request code, and
     * onRequestPermissionsResult and requestStoragePermissionAndSet map each code back to its
     * RingtoneManager type.
     */
    private static final int PERMISSION_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_WRITE_STORAGE_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_RINGTONE = PERMISSION_WRITE_STORAGE_RINGTONE;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = PERMISSION_WRITE_STORAGE_NOTIFICATION_SOUND;
    private static final int CONTEXT_MENU_ALARM_SOUND = PERMISSION_WRITE_STORAGE_ALARM_SOUND;
    /**
     * Remaining long-press group ids. The menu item id carries the row position and the group id
     * carries the action, and onContextItemSelected switches on the group, so every value here
     * must differ from the others and from the three reused codes.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_REMOVE_DOWNLOAD = 19;
    /**
     * One day, passed as the age limit for the saved playlist file when loading on a normal start
     * and on restart; onCreate passes 0 instead while the track-info dialog is shown or being
     * restored.
     */
    private static final long MAX_EXPANDED_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
    private static boolean featureEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Main UI widgets
    protected RecyclerView recyclerView;
    /**
     * Also restores and records the list's scroll position: refreshPlaylistAdapter scrolls to the
     * stored PREF_LIST_INDEX row and savePlaybackState stores the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * View references are found lazily. Setters such as setTrackTitle and updatePlayPauseButtons
     * look a view up again while its field is null, and onStop clears trackTitleView and seekBar
     * so the next start finds them afresh.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Local broadcasts reach only receivers in this process; every receiver below is registered
     * through it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist shown in the list. It is null until onCreate builds it from resources or a
     * manager broadcast delivers one, and onServiceConnected may replace it with the service's own
     * instance when the two match, so later changes are seen by both sides.
     */
    private Playlist playlist;

    /**
     * At most one sync runs at a time: startPlaylistSync cancels any earlier task before starting
     * a new one, and onStop cancels and clears it.
     */
    private PlaylistSyncTask playlistSyncTask;
    private int toolbarColor;
    /**
     * -1 means not read yet; onCreate reads it once from AppConfig and the share actions use it to
     * fetch the app name.
     */
    int themeIndex = -1;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It survives recreation through STATE_STATUS_TEXT, and the
     * receivers and refreshPlayerUi compare it with the no_track string to decide whether a new
     * title may replace it.
     */
    private String statusText;
    /**
     * Permission flow state: the request code and track index of a ringtone, notification or alarm
     * request waiting on a dialog, the settings screen or a permission result. -1 means none, and
     * every end of that flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private AudioCacheController cacheTask;
    /**
     * Tints for the controls. applyThemeColors, called at the end of onCreate and again when the
     * toolbar swatch is ready, overwrites both initial values; the mode indicators take
     * activeColor when on and inactiveColor when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Which optional long-press entries onCreateTrackContextMenu adds and onContextItemSelected
     * acts on; the ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies to the elapsed-time label; the tick flips it after
     * applying it, so the label alternates.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    /**
     * True when the resource arrays mark the playlist as expandable. It decides between loading
     * through the playlist manager and building from resources in onCreate, and whether onStop
     * saves and onRestart reloads; it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a playlist and the player service exist plays track 0, in
     * onServiceConnected or refreshPlaylistAdapter, and the flag is cleared; a pending
     * autoPlayTrack takes precedence and clears it too.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioService audioService;

    /**
     * The refresh menu entry, or null when the options menu is not created yet or the entry was
     * removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created while the activity is constructed on the main thread, so everything posted here,
     * such as the track-info timeout and dialog updates, runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set when updateRefreshAction is asked to show refresh progress before the menu exists;
     * onCreateOptionsMenu then expands the action view and clears it.
     */
    private boolean progressActionPending;
    /**
     * Whether the options menu keeps the refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK button and cancel clear it, and onCreate uses
     * it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Track index from EXTRA_AUTOPLAY, played once a playlist and the service both exist and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service connection. On connect it refreshes the controls, then reconciles playlists:
     * a non-empty service playlist that matches the local one replaces it, so both sides share one
     * instance; a missing or empty one receives the local playlist; a non-empty one that does not
     * match is left playing and the local playlist stays separate.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; audioService may still be null if
            // serviceRef yields nothing, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // Reconnecting to a paused track of this playlist starts the blinking elapsed-time
            // label, the same signal a Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state, and the adapter is pointed at the same object so the rows show
                        // them.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no tracks, so it takes this playlist; nothing is played yet.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // A pending auto-play index wins over refreshPending, and both are cleared so the
                // track starts only once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn after the playlists are settled, and the sync starts now
            // because its player-state pass needs audioService.
            updateModeIndicators();
            startPlaylistSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Brings the cache entries in line with the playlist and the player in the background.
     */
    private void startPlaylistSync() {
        // cancel(true) makes the old task stop at its next isCancelled check in the loop, and a
        // cancelled task delivers no row refresh.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
        }
        playlistSyncTask = new PlaylistSyncTask();
        // The task reads the playlist and both services through this field from its background
        // thread, so it is set before execute.
        playlistSyncTask.activity = this;
        playlistSyncTask.execute();
    }

    /**
     * Cache service connection. startPlaylistSync may run once per service connection, and the
     * later call cancels the earlier task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache calls run before the sync starts, so the sync task reads the entries as
            // they stand after them.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio500529_cache.dat");
            startPlaylistSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags drop; audioCacheService keeps its reference, and the sync task and
            // menu code test that reference for null rather than the flag.
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Tick action for the paused-state blink: startBlinking starts the timer, and
     * showCurrentTimeLabel stops it and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position. It reposts itself only while the service is
     * playing, so polling ends by itself after pause or stop; refreshPlayerUi starts it.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int mediaPosition = audioService.getCurrentPosition();
            // -1 means the service has no position; setProgress clamps the -1 to the bar's minimum
            // and the label reads 0:00.
            if (mediaPosition != -1) {
                seekBar.setProgress(mediaPosition);
                setCurrentTimeText(TimeFormatter.format(mediaPosition));
            }
            else {
                seekBar.setProgress(mediaPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, REFRESH_INTERVAL);
            }
        }
    };

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and list, restores dialog and status state, then obtains a playlist in
     * one of three ways: load through the manager when expandable, build from resource arrays
     * otherwise, or, while the manager is already loading or expanding, wait for its broadcast.
     * Playback starts only later, from the service connection or a manager broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio500529_activity_title);
        // The controls are inflated into the stub; with NO_ID as the inflated id the new root
        // keeps the id from its own layout file, and the lookups below find its buttons.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Every control routes to onClick; missing buttons are skipped, so layouts without some
        // controls still work.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppConfig.getThemeIndex(this);
        }
        boolean restoringTrackInfo;
        // A non-null trackInfoItem means a lookup was running when state was saved; it counts as
        // restoring track info, so the playlist below loads with no age limit.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);
            trackInfoItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_TASK_TRACK);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The saved status text goes straight to the title view so it is visible before the
            // service reconnects.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Track requested through EXTRA_AUTOPLAY, -1 when absent; it is played once the
            // service and a playlist exist.
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTOPLAY, -1);
            launchIntent.getBooleanExtra(EXTRA_NOTIFICATION, false);
        }
        refreshPending = false;
        // When the manager is idle this screen starts the work itself: expandable playlists are
        // loaded from the saved file, others built from resources. Otherwise the running load or
        // expansion delivers the playlist through PlaylistManagerReceiver.
        if (!Audio500529_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio500529_track_types,
                                                       R.array.Audio500529_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit: a normal launch passes MAX_EXPANDED_PLAYLIST_AGE, 86,400,000 ms; with
                // the track-info dialog showing or being restored it passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_EXPANDED_PLAYLIST_AGE : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays, with shuffle and repeat taken from the stored modes, and set on the list
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio500529/playlist_922829_367906_500529";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio500529_track_files,
                                                                                 R.array.Audio500529_track_titles,
                                                                                 R.array.Audio500529_track_descriptions,
                                                                                 R.array.Audio500529_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh create the expandable flag is computed here; after recreation it was
            // already restored from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Audio500529_track_types,
                                                                               R.array.Audio500529_track_files);
            }
            // An expansion in progress shows the refresh progress, or marks it pending until the
            // menu exists.
            if (Audio500529_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colours from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the swatch's accent.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position that onContextItemSelected reads back; an invalid position or
     * missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only where hasTelephony reports a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // PlaylistAdapter adds the per-row playback and download entries. The first flag is true
        // only for the service's current track in this playlist with a loaded track;
        // isPlayingCurrentPlaylist is checked first, so hasTrack is never called on a null
        // service.
        if (audioItem != null) {
            PlaylistAdapter.addRowActions(contextMenu, position, audioItem, audioCacheService,
                    isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && audioService.hasTrack(), audioService != null && audioService.isPaused());
        }
    }


    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
     * stored row and handles a pending auto-play or refresh. A request starts playback only when
     * the service is stopped, or paused on a different playlist; when the service is playing or
     * paused on this playlist the request is dropped and cleared, so a running track is not
     * interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist, R.layout.audio_list_row_audio500529));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by savePlaybackState, 0 on the first run.
            int firstIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack is 3 while the service is paused on this same playlist;
            // matches is true, nothing plays, and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused() && !playlistMatchesService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused() && !playlistMatchesService) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as its age
     * limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on the
     * latter PlaylistManagerReceiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renvafen.nasidi2018.Audio500529.PlaylistManager.action.LOAD", null, this,
                                   Audio500529_PlaylistManager.class);
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Starts expansion of the playlist from the resource arrays. A playlist built with only the
     * path, stored modes and owner class goes to the manager through its static setter before the
     * service starts, the array ids travel in the intent, and the manager is told to save after
     * expanding. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvafen.nasidi2018.Audio500529.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio500529_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio500529/playlist_922829_367906_500529";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio500529_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio500529_track_files);
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio500529_track_titles);
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio500529_track_descriptions);
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio500529_track_types);
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Counts a missing TelephonyManager as a phone, so only a device reporting PHONE_TYPE_NONE
     * loses the ringtone entry and is refused in setRingtoneFromTrack.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of setting a sound, after write-settings access. The code and index are stored
     * first because a grant arrives later in onRequestPermissionsResult. Without storage
     * permission it shows a rationale dialog whose OK button issues the request, or requests at
     * once; with permission it sets the sound immediately and clears the pending pair.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals requestCode, because the
                                // dialog answers after this call has returned.
                                ActivityCompat.requestPermissions(Audio500529.this,
                                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else {
            switch (requestCode) {
                case PERMISSION_WRITE_STORAGE_RINGTONE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_STORAGE_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_STORAGE_ALARM_SOUND:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the options menu from the current flags: share becomes an always-visible action or is
     * removed, and the refresh entry is kept only when needRefreshAction holds. A progress request
     * made while the menu did not exist is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the sub-entry that matches the stored mode; repeat
     * maps ONE_TRACK to single, ALL_TRACKS to all and anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId = (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
                                                                                              R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(subMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(subMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions. done false passes the item on to super; the shuffle entries return
     * false even after the mode is set, and the repeat entries do so only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                // The scroll row and playback state are stored before expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }   break;
            case R.id.share:
                // Share text, first match wins: the service's now-playing text unless it is the
                // no_track text, followed by the uri for a remote item; else the playlist's
                // current item through buildNowPlayingText; else a listening_to line with the app
                // name. For a remote item titled Song the result is listening_to formatted with
                // Song, a space, then the item's uri.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                                           !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            // Stop goes to the service as an intent carrying its stop action rather than as a
            // direct call.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
            }   break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                done = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    done = false;
                }
                break;
            default:
                done = false;
                break;
        }
        if (!done) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Acts on a long-press entry. The item id is the row position set in onCreateTrackContextMenu
     * and the group id names the action; -1 and unknown groups go to super. Handled cases return
     * true even when nothing could be done, and a disabled ringtone, notification, alarm or share
     * entry falls through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                // Setting a sound needs two grants in order: write-settings access first, through
                // the system screen when missing, then storage permission; onActivityResult moves
                // from the first step to the second.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_WRITE_STORAGE_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_STORAGE_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_WRITE_STORAGE_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_STORAGE_NOTIFICATION_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_WRITE_STORAGE_ALARM_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_STORAGE_ALARM_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    // Sharing a row uses that row's item, not the playing one.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                                           AppConfig.getAppName(this, themeIndex));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            intent = sendIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // The lookup itself starts in onPrepareDialog, which reads the trackInfoItem set here.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download and play is offered only for downloadable, non-live items. A fresh
                    // request code keeps each PendingIntent distinct, since PendingIntents with
                    // the same code and equal intents are reused. A bound cache service is called
                    // directly; otherwise the service is started with the uri and the auto-play
                    // intent as extras.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = NotificationIds.nextId();
                        PendingIntent autoPlayIntent = getAutoPlayIntent(requestCode, trackIndex, audioItem.title);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent startDownloadIntent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD",
                                                                    null, getApplicationContext(), AudioCacheService.class);
                            startDownloadIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
                            startDownloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", true);
                            startDownloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY_INTENT",
                                                         autoPlayIntent);
                            startService(startDownloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent startDownloadIntent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD",
                                                                    null, getApplicationContext(), AudioCacheService.class);
                            startDownloadIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
                            startDownloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", false);
                            startService(startDownloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Removal uses the bound cache service when there is one, otherwise a DELETE intent to
            // the cache service.
            case CONTEXT_MENU_REMOVE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheEntry(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.renvafen.nasidi2018.AudioCache.action.DELETE",
                                                             null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Play and resume take the same path through playTrackAt.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the row is the current track of the playlist the service is
            // playing; otherwise nothing happens.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Rewind on the service's current track seeks to 0 and clears its stored progress; on
            // any other track with a bound cache service it only clears the stored progress. The
            // rows are then redrawn so the progress display updates.
            case CONTEXT_MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean acted = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        acted = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        acted = true;
                    }
                    if (acted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the PendingIntent handed to the cache service with a download-and-play request. It
     * targets AudioService with the PLAY action, the track index, player type 0, this playlist's
     * id, the manager's action prefix, the title when not empty, and a nested PendingIntent for
     * the manager's load intent on PLAYLIST_FILE_NAME with its own request code.
     */
    private PendingIntent getAutoPlayIntent(int requestCode, int trackIndex, String title) {
        Intent downloadCompleteIntent = new Intent("com.renvafen.nasidi2018.audio.action.PLAY", null,
                                                   this, AudioService.class);
        downloadCompleteIntent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", trackIndex);
        downloadCompleteIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            downloadCompleteIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_ID", playlist.id);
        }
        downloadCompleteIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio500529_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            downloadCompleteIntent.putExtra("com.renvafen.nasidi2018.extra.TITLE", title);
        }
        Intent loadIntent = Audio500529_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
        downloadCompleteIntent.putExtra("com.renvafen.nasidi2018.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.nextId(),
                                                                 loadIntent, 0));
        // With flags 0, an existing PendingIntent with this request code and an equal intent is
        // returned unchanged.
        return PendingIntent.getService(this, requestCode,
                                        downloadCompleteIntent, 0);
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them each time they are shown. Where
     * default sits among the cases does not matter, since the switch matches DIALOG_TRACK_INFO by
     * value.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside touch cancels the running lookup and forgets its
                        // item; removeDialog drops the cached dialog so the next showDialog builds
                        // a new one. The timeout is removed in any case.
                        if ((trackInfoTask != null)) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        cancelTrackInfoDialogTimeout();
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info)
                              .setView(trackInfoView)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      showingTrackInfo = false;
                                  }
                              })
                              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                      showingTrackInfo = false;
                                  }
                              })
                              .create();
            }
        }
    }

    /**
     * Starts the lookup for the progress dialog or fills the result dialog. For progress, live
     * streams query their status page, asset tracks read the asset's file descriptor, and other
     * tracks read from their uri; each path sets trackInfoTask so cancel and onDestroy can stop
     * it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Without a result in time, the failure is reported and the dialog closed.
                    handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
                    if (item.trackType.isLiveStream()) {
                        // Live streams are queried for their status page unless this url equals
                        // lastBadUrl. That url skips the lookup and shows plain info.
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            WebFetcher.LoadListener listener = new Audio500529_MetadataListener(this, item);
                            HtmlTrackInfoLoader htmlLoader = new HtmlTrackInfoLoader(listener);
                            trackInfoTask = htmlLoader;
                            htmlLoader.execute(item.uri);
                        }
                        else {
                            // trackInfoItem is cleared at once because no task will finish; the
                            // fallback is posted rather than run inline since the dialog is still
                            // being prepared.
                            trackInfoItem = null;
                            handler.post(new Audio500529_TrackInfoFallback(this, item));
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio500529_TrackInfoListener(this, item);
                        // Asset paths are taken relative to the playlist folder when one is set:
                        // folder tracks and uri song.mp3 open tracks/song.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String assetFolderName = playlist != null ? playlist.folder : null;
                                if ((assetFolderName != null) && !"".equals(assetFolderName)) {
                                    url = assetFolderName + "/" + url;
                                }
                                assetTask.execute(getAssets().openFd(url));
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the state is cleared and the
                                // failure is reported on a later loop pass, because a dialog cannot
                                // be removed while it is still being prepared.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    cancelTrackInfoDialogTimeout();
                                    handler.post(new Audio500529_TrackInfoError(this));
                                }
                            }
                        }
                        else {
                            // Tracks that are neither live nor assets are read from their uri.
                            ItemInfoTask itemTask = new ItemInfoTask(listener);
                            trackInfoTask = itemTask;
                            itemTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // With no item, as when the request was dropped, the dialog is removed on a
                    // later loop pass rather than during its own preparation.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }   break;
            case DIALOG_TRACK_INFO:
                // Fills the result dialog from the trackInfo fields. Each optional field hides its
                // heading, divider and text when null or empty and shows them otherwise; a missing
                // title shows track_has_no_title.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    setTrackInfoArt();
                    TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        String titleString = trackInfoTitle;
                        if ((titleString == null) || (titleString.length() <= 0)) {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        trackTitleView.setText(titleString);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out; a scroll before layout would be limited
                            // by the old content size.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Track-info dialog state. The strings hold the last result and survive recreation;
     * trackInfoItem is non-null only while a lookup is pending, and trackInfoTask is the running
     * loader.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * volatile, so a write from another thread is seen by isNewUrl on the main thread.
     */
    volatile String lastBadUrl;
    /**
     * A null url counts as not new, so a live item without a uri gets the plain fallback instead
     * of a lookup.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Callback for a finished live-stream lookup. The pending state is cleared at once, while the
     * dialog work is posted so it runs on the main thread. A result other than the shared empty
     * instance, compared by reference, adds the stream title after two line breaks and status
     * lines for online state, listeners, peak, maximum and bitrate; otherwise only the title
     * shows. Artist, album and year are blanked and the scroll reset.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    cancelTrackInfoDialogTimeout();
                    String trackTitle, shoutcastInfo;
                    if ((result != null) && (result != ShoutcastMetadata.empty())) {
                        String eol = System.getProperty("line.separator");
                        trackTitle = item.title;
                        if (result.getStreamTitle().length() > 0) {
                            trackTitle = item.title + eol + eol + result.getStreamTitle();
                        }
                        shoutcastInfo = getString(result.online ? R.string.metadata_status_online :
                                                                       R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                                      result.uniqueListeners) +
                            eol + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            eol + getString(R.string.metadata_max_listeners, result.maxListeners) +
                            eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reports the failure of the track-info lookup when its progress dialog has shown this long.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;
    /**
     * One runnable instance, so cancelTrackInfoDialogTimeout removes exactly the callback that
     * onPrepareDialog posted.
     */
    private final Runnable trackInfoTimeout = new Audio500529_TrackInfoError(this);

    /**
     * Called when a lookup result arrives, on cancel and in onDestroy, so a late timeout cannot
     * report a failure for a lookup that has already ended.
     */
    void cancelTrackInfoDialogTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    /**
     * Shows the app's art in the track-info dialog, once its view exists.
     */
    void setTrackInfoArt() {
        if (trackInfoView != null) {
            ImageView art = (ImageView)trackInfoView.findViewById(R.id.track_art);
            art.setImageResource(R.drawable.track_art);
            art.setVisibility(View.VISIBLE);
        }
    }

    /**
     * New track info opens at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hasPlayingTrack = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasPlayingTrack) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlayingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes trackIndex current locally even without a service; then, when the adapter has an item
     * at that index and the service exists, hands this playlist to the service and sends a play
     * intent with the index. Clearing trackTitleView makes the next title update look the view up
     * again. An unbound service is bound with the same intent, and its connection refreshes the
     * UI.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Needs the bound cache service and a non-empty name; the file check runs on whichever thread
     * calls it, the sync task's background thread included.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class PlaylistSyncTask extends AsyncTask {
        /**
         * Set by startPlaylistSync before execute; every read of activity state in the task goes
         * through it from the background thread.
         */
        Audio500529 activity;

        /**
         * Returns whether any cache entry changed. With the player bound it checks the disk state
         * of cached and downloaded entries, starts queued downloads while online, marks PLAYING or
         * STREAMING entries STOPPED when they are no longer the service's current track, and
         * writes the current track's state from the player. Without the player it does only the
         * disk checks.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updateRequired = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean networkAvailable = NetworkPolicy.isAvailable();
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // sameUri is acted on only together with sameAsService, so the placeholder
                    // item used for a foreign playlist never changes a state.
                    AudioItem currentItem = (sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String pathname = item.uri;
                            boolean sameUri = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(pathname)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(pathname);
                                if (cacheItem.cached) {
                                    // A cached entry stays flagged only while storage is usable and its
                                    // file present. Otherwise the flag is cleared.
                                    boolean fileOnDisk = storageAvailable && activity.isCachedFileOnDisk(pathname);
                                    if (!fileOnDisk) {
                                        activity.audioCacheService.setCached(pathname, false);
                                        updateRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet flagged gets the flag when its
                                    // file exists and drops back to NONE when the file is missing;
                                    // either way the rows need redrawing.
                                    boolean fileOnDisk = storageAvailable && activity.isCachedFileOnDisk(pathname);
                                    if (fileOnDisk) {
                                        activity.audioCacheService.setCached(pathname, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.NONE);
                                    }
                                    updateRequired = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while a network is connected, and
                                // never for live streams or items that cannot be downloaded.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!sameAsService || !sameUri)) {
                                    // Example: track B shows PLAYING but the service now plays
                                    // track C, so B becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }
                            // The service's current track takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused; a stopped
                            // player leaves the entry untouched through continue.
                            if (sameAsService && sameUri) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = ((activity.audioService.isStreaming()) ?
                                                     CacheItem.CacheState.STREAMING :
                                                     CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(pathname, state);
                                updateRequired = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only the cached flag and downloaded state are reconciled;
                    // entries already consistent are skipped with continue and do not count as
                    // changes.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String pathname = item.uri;
                            if (activity.audioCacheService.isTracked(pathname)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(pathname);
                                boolean fileOnDisk;
                                if (cacheItem.cached) {
                                    fileOnDisk = storageAvailable && activity.isCachedFileOnDisk(pathname);
                                    if (fileOnDisk) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(pathname, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    fileOnDisk = storageAvailable && activity.isCachedFileOnDisk(pathname);
                                    if (fileOnDisk) {
                                        activity.audioCacheService.setCached(pathname, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateRequired = true;
                            }
                        }
                    }
                }
            }
            return updateRequired;
        }

        /**
         * Redraws the rows on the main thread only when the task finished uncancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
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

    /**
     * Write-settings access exists only from API 23; earlier versions always count as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of setting a sound: stores the pending code and index, then asks through a
     * dialog. OK opens the system write-settings screen for this package under
     * REQUEST_WRITE_SETTINGS; Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.renvafen.nasidi2018"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoClickListener)
                .setNegativeButton(android.R.string.cancel, yesNoClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's playback state and
     * current index, in the activity's own preferences. commit writes synchronously, so the values
     * are on disk before pausing continues.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, pos);
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Applies a playback order to the local playlist and the service's. The local one is shuffled
     * when SHUFFLE is chosen; the service's is shuffled only when there is no local playlist or
     * hasSameOrder reports a different order. The mode is then stored, and a toast shown only when
     * a message is given.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored order, SEQUENTIAL when none is stored. valueOf throws
     * IllegalArgumentException on an unknown stored name and never returns null, so the fallbacks
     * to the playlist, the service and SEQUENTIAL are reached only when no preferences object is
     * returned.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.PlaybackOrder value = null;
        if (prefs != null) {
            value = Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                                                                   Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.playbackOrder;
            }
            else {
                if (audioService != null) {
                    value = audioService.getPlaybackOrder();
                }
                else {
                    value = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return value;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode value = null;
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                                                                Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    value = audioService.getRepeatMode();
                }
                else {
                    value = Playlist.RepeatMode.OFF;
                }
            }
        }
        return value;
    }

    /**
     * A named file, unlike getPreferences, which is tied to this activity class; the modes
     * therefore live apart from the scroll row and player-state values.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, redraws the
     * indicator, stores the mode and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts its current
     * index, 0 when there is no playlist. Previous and next go to the service when it plays this
     * playlist; otherwise they only move the local cursor and redraw the rows. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each step.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.renvafen.nasidi2018.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode rather than the playlist's, so it agrees
                    // with the indicator.
                    boolean turnShuffleOn = (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL);
                    Playlist.PlaybackOrder newMode = (turnShuffleOn ? Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL);
                    String toastMessage = getString(turnShuffleOn ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
                    setPlaylistMode(newMode, toastMessage);
                    break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.RepeatMode nextRepeatMode;
                    String repeatMessage;
                    switch (repeatMode) {
                        case OFF:
                            nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            repeatMessage = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            repeatMessage = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            nextRepeatMode = Playlist.RepeatMode.OFF;
                            repeatMessage = getString(R.string.repeat_is_off);
                            break;
                        default:
                            return;
                    }
                    setRepeatMode(nextRepeatMode, repeatMessage);
                }   break;
            }
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
     * is playing this playlist, so playback started elsewhere leaves this screen in its no-track
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // A state change is followed by a row redraw and a new cache sync, so each row's cache
            // state follows the player.
            if ("com.renvafen.nasidi2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renvafen.nasidi2018.extra.STATE");
                intent.getIntExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button and the new title and resets the position;
                    // Stopped resets the bar and clears a real title; Playing refreshes
                    // everything, which restarts position polling; Paused swaps back to the play
                    // button and blinks the elapsed time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startPlaylistSync();
            }
            else if ("com.renvafen.nasidi2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.renvafen.nasidi2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            }
            else if ("com.renvafen.nasidi2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.renvafen.nasidi2018.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a title arriving while the service is stopped
                // and a real title is showing blanks the title instead.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if (!"com.renvafen.nasidi2018.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renvafen.nasidi2018.broadcast.ERROR".equals(action)) {
                // The condition amounts to the action being ERROR; the error message replaces the
                // title.
                String message = intent.getStringExtra("com.renvafen.nasidi2018.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download or cache entry changed: the rows show the new states.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored modes and is matched against the service's state; a failed load falls
     * back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one; it is also true when the service has none.
                boolean sameAsService = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist incomingPlaylist = Audio500529_PlaylistManager.getPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // syncWithService copies the service's current track and state onto the new
                    // playlist before the adapter draws it.
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved back through the manager; the expanded branch
                    // below does not save.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist incomingPlaylist = Audio500529_PlaylistManager.getPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress ends after any expansion result, even when no playlist came
                // back.
                hideRefreshAction();
            }
            else if (!"com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by ending the refresh progress; load and
                // save errors are ignored.
                String name = intent.getStringExtra("com.renvafen.nasidi2018.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renvafen.nasidi2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Finishes a storage request. A grant sets the sound for the stored track; an empty result, as
     * with an interrupted request, counts as denial. The pending pair is cleared on every path,
     * including unknown codes sent to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen. Access is checked again instead of reading resultCode;
     * when granted and a request is still pending, it moves on to the storage step, otherwise the
     * pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-live track
     * and, for ringtones, a phone radio, showing a toast for the first that fails; then
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                        getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for toasts; only the three RingtoneManager types used here are
     * accepted, and any other throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and saved state
     * still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void syncWithService(Playlist newPlaylist) {
        // Needs a bound service and a new playlist. When the service's playlist is the old local
        // one by sameAs, the new one keeps its own index; when it is another playlist, nothing
        // happens unless it matches the new one. The index is the service playlist's current one
        // if its item is the service's current item, else found in the new playlist by item, then
        // by uri, and set only when valid.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: index 4 of the service's playlist holds a different item than the
                    // one playing; that item is found at index 2 of the new playlist by uri, and
                    // index 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                                                               audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, and the service
                // then takes the new playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sequential restores the plain shuffle icon tinted inactiveColor; shuffle keeps the current
     * icon and tints it activeColor.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                                                      .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                                                      .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off and all-tracks use the plain repeat icon and one-track the repeat-one icon; on modes end
     * tinted activeColor and off inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                                                     .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                                                     .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                                                     .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                                                     .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ends the pause blink and leaves the label visible; nothing happens until currentTimeView has
     * been found.
     */
    private void showCurrentTimeLabel() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the player controls; without a seek bar nothing is done. If the service is not
     * playing this playlist, everything resets to the no-track state. Otherwise the bar takes the
     * duration as its maximum and the current position, the labels show both times, polling starts
     * while playing, and a listener forwards user drags.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when none is shown yet or it is
                // the no_track text, so an error message from a broadcast stays.
                if ((trackTitleView == null) || (statusText == null) ||
                                                statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int mediaPosition = audioService.getCurrentPosition();
                if (mediaPosition != -1) {
                    seekBar.setProgress(mediaPosition);
                    setCurrentTimeText(TimeFormatter.format(mediaPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                String totalTimeString;
                // A -1 duration shows 0:00; any other value goes through TimeFormatter.
                if (duration != -1) {
                    totalTimeString = TimeFormatter.format(duration);
                }
                else {
                    totalTimeString = "0:00";
                }
                setTotalTimeText(totalTimeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, REFRESH_INTERVAL);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on each refresh. User drags seek the
            // service only while it plays this playlist, but the label follows the thumb either
            // way; progress set from code is ignored through fromUser.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // Created once with empty text, then retargeted by setText for each message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh action view; without a menu item yet, the
     * request is kept in progressActionPending for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        }
        else {
            progressActionPending = true;
        }
    }

    /**
     * Collapses the refresh action view when it exists and drops any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts a SAVE to
     * PLAYLIST_FILE_NAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renvafen.nasidi2018.Audio500529.PlaylistManager.action.SAVE", null, this,
                                   Audio500529_PlaylistManager.class);
        intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio500529_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds share text for one item. A title with artist, album or year gets them in parentheses
     * joined by commas: title Song, artist Band, no album, year 1999 gives Song (Band, 1999).
     * Remote items add a space and the uri, and an untitled item uses its uri alone. The result is
     * always wrapped in the listening_to format, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    String paren = title + " (";
                    if (hasArtist) {
                        paren += artist;
                        if (hasAlbum) {
                            paren += (", " + album);
                        }
                        if (hasYear) {
                            paren += (", " + year);
                        }
                    }
                    else if (hasAlbum) {
                        paren += album;
                        if (hasYear) {
                            paren += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        paren += year;
                    }
                    paren += ")";
                    title = paren;
                }
                nowPlayingText = title;
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the instance is being retained across a configuration change; the next onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves track-info state and status for onCreate. The pending lookup item is saved only while
     * one runs, and the scroll offset is read from the live dialog only while it shows; otherwise
     * no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_TASK_TRACK, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressActionPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Receives the toolbar's swatch and accent colours. A swatch of -1 leaves the controls'
     * background alone; the accent goes to applyThemeColors, where -1 again means take the theme's
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layoutBox = (LinearLayout)findViewById(R.id.music_controls);
            if (layoutBox != null) {
                layoutBox.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Binds both services unless bound or already binding, registers four local receivers whose
     * null fields mark them unregistered, and draws the controls; until the player connects they
     * show the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renvafen.nasidi2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renvafen.nasidi2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.renvafen.nasidi2018.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.broadcast.STATE_CHANGED");
            filter.addAction("com.renvafen.nasidi2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvafen.nasidi2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.renvafen.nasidi2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvafen.nasidi2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // The cache service supplies its own filter, so this receiver matches the actions it
            // broadcasts.
            IntentFilter filter = AudioCacheService.cacheChangeFilter();
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvafen.nasidi2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvafen.nasidi2018.Audio500529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * For expandable playlists, follows the manager's stored status when coming back from stopped:
     * EXPANDED expands again and SAVED reloads with a one-day limit; other statuses do nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio500529_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_EXPANDED_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync, unbinds both services, unregisters every receiver, forgets cached views so onStart
     * finds them again, and ends the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
            !Audio500529_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        // A bind still waiting for its connection is undone too. Both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops the timeout and any lookup before the activity goes, so their callbacks find no
     * pending item; audioService is dropped last.
     */
    @Override
    protected void onDestroy() {
        cancelTrackInfoDialogTimeout();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets the control tints. With -1, activeColor becomes the toolbar theme's primary colour when
     * that attribute exists, and otherwise keeps its value; any other argument is used directly.
     * inactiveColor becomes the theme's secondary colour with activeColor passed as fallback, or
     * equals activeColor without a toolbar theme. Playback buttons, title and time labels take
     * activeColor, and the mode indicators inactiveColor.
     */
    private void applyThemeColors(int paletteColor) {
        View view;

        if (paletteColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                paletteColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme));
                activeColor = paletteColor;
            }
        }
        else {
            activeColor = paletteColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme), activeColor);
        }
        view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView)view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView)view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView)view).setTextColor(activeColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView)view).setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView)view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView)view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView)view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView)view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView)view).setTextColor(activeColor);
        }
    }
}
