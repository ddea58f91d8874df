/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by intents whose actions and extras share fixed prefixes. Each step records a PlaylistStatus in
 * an instance field and in private shared preferences, so the static status queries can read it
 * from any context. The loaded or expanded playlist is kept in a static field shared with callers,
 * and outcomes go out as local broadcasts such as PLAYLIST_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR. A CANCEL intent is caught in onStartCommand and flags the running
 * loader or expander so the worker reports a cancelled status.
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

/**
 * Service used to load the playlist in a background non-UI thread.
 */
public class Audio500529_PlaylistManager extends IntentService {

    /* Current playlist */
    private static Playlist currentPlaylist = null;

    /**
     * Names both the shared-preferences file that holds the status and, with a trailing dot, the
     * prefix of every action and broadcast string.
     */
    private static final String PREFS_NAME = "com.renvafen.nasidi2018.Audio500529.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    /**
     * Extra keys use a separate prefix without the Audio500529 segment, so senders must build them
     * from this constant rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.renvafen.nasidi2018.PlaylistManager.extra.";

    /**
     * These volatile fields are written on the worker thread that runs onHandleIntent and are read
     * or changed from onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set in onCreate; every broadcast goes through it, so results stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    public Audio500529_PlaylistManager() {
        super("Audio500529_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so it reflects the last status committed by any instance of the
     * service, even after that instance has stopped.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);

        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);

        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the currently loaded playlist.
     */
    static void setPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Null until a load or expand succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);

        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Passes a maximum age of 0, so the file's age is never checked; if the extra were left out,
     * onHandleIntent would apply its one-day default instead.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent i = new Intent(getActionPrefix()+"action.LOAD", null, ctx, Audio500529_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX+"FILENAME", filename);
        i.putExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the playlist only when the file opens and its timestamp passes the age check; every
     * other outcome returns null after setting STALE, NOT_FOUND or ERROR_LOADING, while a
     * cancelled loader sets no status here. The loader is kept in the shared field so
     * onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from just before the file is opened, e.g. a timestamp
                    // 25 hours old against the one-day default is STALE.
                    final long age = (now - loader.timestamp);
                    // A non-positive maximum age means the stored playlist never expires
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent updates the static playlist
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // A missing file gets its own status, separate from read errors, so listeners
                // reading the STATUS extra can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Starts true so a null playlist, a null filename or an empty filename skips the save and
        // ends in ERROR_SAVING plus an ERROR broadcast.
        boolean error = true;

        if ((playlist != null) && (filename != null)  && !"".equals(filename)) {
            // Set again here because EXPAND calls this directly after EXPANDED; onDestroy checks
            // for SAVING to leave a saving loader uncancelled.
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so a CANCEL arriving during the save can still flag this
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_PREFIX+"FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    // Cleared only after the broadcast, so an IOException from save leaves error
                    // true and reaches the ERROR_SAVING branch.
                    error = false;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf expects one of the enum names that
     * setStatus writes.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The field feeds broadcast extras; the preference feeds getStatus, and commit() writes it to
     * storage before returning on the worker thread.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so callers set the status first; the filename and playlist
     * ID extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String currentPlaylistID) {
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX+"STATUS", status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PREFIX+"FILENAME", filename);
        }
        if (currentPlaylistID != null) {
            i.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", currentPlaylistID);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but a loader is left alone while the
        // status is SAVING so a save in progress is not cut off.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within this service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
                // When the extra is absent the maximum age defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                boolean error = false, stop = false;
                Playlist playlist = null;

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of three signals counts: the flag set by CANCEL, a cancelled loader, or
                    // an expander in this instance that was cancelled during an earlier EXPAND.
                    stop = cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled());

                    if (stop) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared static playlist, which later EXPAND and SAVE
                            // requests work from.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PREFIX+"FILENAME", filename);
                            i.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING results; the NOT_LOADED
                        // broadcast carries that status name so listeners can tell them apart.
                        error = true;
                    }
                } else {
                    // A missing or empty filename is reported as a load error without trying the
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                if (error) {
                    final Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_PREFIX+"STATUS", status.name());
                    i.putExtra(EXTRA_PREFIX+"FILENAME", filename);

                    localBroadcastManager.sendBroadcast(i);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean stop = false;
                Playlist playlist = null;
                // EXPAND builds on whatever playlist is currently held, so a LOAD must have
                // succeeded, or setPlaylist been called, before it.
                final Playlist templatePlaylist = getPlaylist();

                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String currentPlaylistID = templatePlaylist.id;

                    // Each ID names a string-array resource; addTracks receives the four arrays in
                    // files, titles, descriptions, track-types order.
                    final int filesResID = intent.getIntExtra(EXTRA_PREFIX+"FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_PREFIX+"TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX+"DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX+"TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING true and a filename other than the empty
                    // string; a missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX+"SAVE_AFTER_EXPANDING", false));

                    // Checks the CANCEL flag before any work and returns without creating an
                    // expander.
                    stop = cancelled;
                    if (stop) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before addTracks runs so a CANCEL arriving
                            // meanwhile can call expander.cancel().
                            expander = new Playlist.PlaylistExpander(this, templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                // Copies the template's metadata so the expanded playlist keeps
                                // its category, author, description and artwork.
                                expander.category = templatePlaylist.category;
                                expander.author = templatePlaylist.author;
                                expander.description = templatePlaylist.description;
                                expander.artwork = templatePlaylist.artwork;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Recomputed after expanding so a cancel that came in during addTracks() is
                    // reported as a cancellation rather than an error.
                    stop = ((expander != null) && (expander.isCancelled()));

                    if (stop) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(templatePlaylist);

                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as the shared playlist,
                            // so a second EXPAND would start from this result.
                            Audio500529_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(i);
                        }

                        if (save) {
                            // Runs after the EXPANDED broadcast, so the status moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");

                // Writes the shared static playlist; if none is held, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL takes effect while a LOAD or EXPAND is still running on the worker. The CANCEL intent
     * itself is still queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
