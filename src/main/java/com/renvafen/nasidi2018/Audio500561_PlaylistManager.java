/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: LOAD reads a file through a PlaylistLoader and rejects copies that are too old,
 * EXPAND builds a larger playlist from string-array resources with a PlaylistExpander, and SAVE
 * writes the current playlist back out. A loaded or expanded result is kept in a static field that
 * callers read with getCurrentPlaylist. Each step records a PlaylistStatus in a field and in
 * shared preferences, so activities can poll it through the static helpers. Cancellation arrives
 * through onStartCommand on the main thread, ahead of the queue.
 */
package com.renvafen.nasidi2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio500561_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for the current load or save; savePlaylist replaces it, so while the status
     * is SAVING it is the save loader, which onDestroy does not cancel.
     */
    private volatile Playlist.PlaylistLoader mLoader;

    /**
     * Expander for the running EXPAND; onStartCommand and onDestroy reach it from the main thread
     * to cancel it.
     */
    private volatile Playlist.PlaylistExpander mExpander;

    /**
     * Set only by ACTION_CANCEL in onStartCommand; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean mCancelled;

    /**
     * Static, so it outlives this service instance; set after each successful load or expansion
     * and read by EXPAND and SAVE.
     */
    private static Playlist sCurrentPlaylist;

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Shared preferences file that holds the persisted "STATUS" key read by getStatus.
     */
    private static final String PREFS_NAME
		= "com.renvafen.nasidi2018.Audio500561.PlaylistManager";

    private static final String ACTION_BASE = "com.renvafen.nasidi2018.Audio500561.PlaylistManager.action.";

    /**
     * Unlike the action and broadcast bases, this one lacks the "Audio500561" segment, so extra
     * keys do not start with getPrefix().
     */
    private static final String EXTRA_BASE = "com.renvafen.nasidi2018.PlaylistManager.extra.";

    private static final String BROADCAST_BASE
        = "com.renvafen.nasidi2018.Audio500561.PlaylistManager.broadcast.";

    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";

    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";

    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * Resource ID of a string array; the four arrays named by these extras are passed together to
     * addTracks.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Ignored when EXTRA_FILENAME is the empty string; with no filename extra at all the save is
     * still attempted and ends in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
    	= EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * Carries the filename and the loaded playlist's id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
        = BROADCAST_BASE + "PLAYLIST_LOADED";

    /**
     * Carries the status set during loading and the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED
        = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED
        = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS, plus the filename or playlist id when they are known.
     */
    public static final String BROADCAST_ERROR
        = BROADCAST_BASE + "ERROR";

    public Audio500561_PlaylistManager() {
        super("Audio500561_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop any loading or expansion that is in process
        if ((mStatus != PlaylistStatus.SAVING) && (mLoader != null)) {
            // The outer check skips the save loader; otherwise only a pending or running loader is
            // marked cancelled, which onHandleIntent then reports as CANCELLED_LOADING.
            if (mLoader.isPending() || mLoader.isRunning()) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((mExpander != null) && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the staleness check, so a saved copy is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio500561_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while an earlier LOAD or EXPAND is still running in onHandleIntent. The cancel intent is
     * still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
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

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day, unlike
                // createLoadIntent, which passes 0.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS
                );
                // A missing or empty filename fails before any loader is made; broadcastError
                // leaves the filename extra out when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag wins over the result, even when a playlist was read.
                if (mCancelled || ((mLoader != null) && (mLoader.isCancelled()))
                    || ((mExpander != null) && (mExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, mStatus.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(result);
                } else {
                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        setCurrentPlaylist(playlist);
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist stored by an earlier LOAD; without one it fails at
                // once with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the cancel and error broadcasts below can name the source playlist.
                final String id = playlist.id;
                Playlist expandedPlaylist = null;
                // Each ID defaults to 0 when its extra is absent; getStringArray throws
                // Resources.NotFoundException for an ID that names no string-array resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfter
                    = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This flag only covers a cancel that arrived before the expander exists; once it
                // does, CANCEL reaches it through mExpander.cancel().
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A fresh expander replaces any earlier one, so a later CANCEL targets
                        // this run.
                        mExpander = new Playlist.PlaylistExpander(
                            this, playlist.id, playlist.title
                        );
                        if (mExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions
                                = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = mExpander;
                            // The id and title go to the constructor; these four fields are copied
                            // over from the source playlist.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }

                // A cancel during the build takes precedence even when build returned a playlist.
                if ((mExpander != null) && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        mBroadcastManager.sendBroadcast(result);
                    }

                    // Save the expanded playlist to disk if that was requested
                    if (saveAfter) {
                        // Runs after the EXPANDED broadcast, so receivers then get a SAVED or an
                        // ERROR broadcast as well.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build returned no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds; a null playlist ends in ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // noop, we'll handle that in onStartCommand, above
            }
        }
    }

    /**
     * Reads the persisted status rather than mStatus, so it works without a running service; with
     * no "STATUS" key it returns UNKNOWN, and valueOf throws IllegalArgumentException for a stored
     * string that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
            = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusString = PlaylistStatus.UNKNOWN.name();
            if (prefs.contains("STATUS")) {
                statusString
                    = prefs.getString(
                        "STATUS",
                        statusString
                    );
            }
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the worker moves on and
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences prefs
            = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Each of these helpers reports the last persisted status, which may be left over from an
     * earlier run of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Returns null on every failure; when the loader was only cancelled the status stays LOADING
     * and onHandleIntent reports CANCELLED_LOADING instead.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // Taken before open, so the age is measured from when loading began.
                final long loadTimeMillis = System.currentTimeMillis();
                mLoader.open(this, filename);

                // Was loading cancelled or did it fail?
                if (mLoader.isCancelled() || mLoader.hasFailed()) {
                    if (mLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms
                // before loadTimeMillis, ageMillis is 90,000,000, which exceeds the limit, so the
                // result is STALE; a timestamp later than loadTimeMillis gives a negative age and
                // is STALE too.
                final long ageMillis = loadTimeMillis - mLoader.timestamp;
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = mLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told only after the status is FRESH.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * error stays true unless save completes, so a null playlist, a null or empty filename or an
     * IOException all end in ERROR_SAVING and an error broadcast naming the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save loader in mLoader, with the status already SAVING, is what makes
            // onDestroy leave it alone.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                mBroadcastManager.sendBroadcast(result);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS comes from mStatus, so callers set the failure status first.
     */
    private void broadcastError(String filename, String id) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        mBroadcastManager.sendBroadcast(result);
    }

	/**
	 * Matches the start of ACTION_BASE and BROADCAST_BASE, and PREFS_NAME followed by a dot.
	 */
	public static String getPrefix() {
		return "com.renvafen.nasidi2018.Audio500561.PlaylistManager.";
	}

}
