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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each status is also written to private preferences, so other components can read it through
 * getStatus without binding.
 */
public class Audio500532_PlaylistManager extends IntentService {
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the last value passed to setStatus. onDestroy and the broadcasts read this copy, not
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread while onHandleIntent runs on the worker thread,
	 * hence volatile. Nothing here ever resets it to false.
	 */
	private volatile boolean cancelled;

	/** A {@link LocalBroadcastManager} instance */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances. broadcastPlaylist replaces it whenever a non-null playlist is
	 * broadcast, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.renvafen.nasidi2018.Audio500532.PlaylistManager.";
    }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio500532_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of zero turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN until a status has been written. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	public Audio500532_PlaylistManager() {
		super(Audio500532_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is allowed to
        // finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the intent has no max age extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// A cancel can arrive during loading. If any of the three cancel flags is set,
					// the result is reported as CANCELLED_LOADING instead of a loaded broadcast.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            broadcastPlaylist(ACTION_PLAYLIST_LOADED, filename, newPlaylist);
                        } else {
                            // A null playlist here means stale, not found, read error or
                            // unfinished load. broadcastPlaylist then adds the status extra so
                            // receivers can tell which.
                            broadcastPlaylist(ACTION_PLAYLIST_NOT_LOADED, filename, newPlaylist);
                        }
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the list
				// during expansion.
				Playlist list = currentPlaylist;
                if (list != null) {
                    String id = list.id;

                    Resources res = getResources();
                    // A missing id defaults to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist later rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    } else if (list != null && res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(this, list.id, list.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.description = list.description;
                            playlistExpander.category = list.category;
                            playlistExpander.author = list.author;
                            playlistExpander.artwork = list.artwork;
                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after building, so a cancel that arrives during addTracks still
                    // reports CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the old list, not newPlaylist. The new one becomes current
                            // only through broadcastPlaylist below.
                            AudioService.onPlaylistExpanded(list);
                            broadcastPlaylist(ACTION_PLAYLIST_EXPANDED, null, newPlaylist);
                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast, so currentPlaylist already
                                // holds newPlaylist when it is saved.
                                savePlaylist(newPlaylist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, which may not be
				// the one current when it was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * We wait for the next command to be sent to this service specifying to
	 * cancel the current operation.
	 * 
	 * @see #cancelled
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread right away.
		// onHandleIntent would only see this intent after the current job ends. The intent is
		// still queued by super, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Asks the service to stop; onDestroy then cancels the loader and expander a second
			// time if they are still active.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age does not include time spent reading the file.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTimeMillis - playlistLoader.timestamp;
					// maxAge <= 0 means no limit, and a negative age (timestamp in the future)
					// counts as stale. Example: maxAge 86,400,000 with a timestamp 90,000,000 ms
					// old gives STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Reached only on a completed load. A failed load is ERROR_LOADING; a
						// cancelled one stays LOADING for the caller to report.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel during saving targets this save loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    broadcastSave(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

    private void broadcastPlaylist(final String action, final String filename, final Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // Broadcasting a playlist also makes it current, before any receiver is notified.
            currentPlaylist = playlist;
        } else {
            // Status is attached only when there is no playlist, to explain the failure.
            intent.putExtra(EXTRA_STATUS, status.name());
        }
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSave(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always attached so receivers can tell which kind of failure or cancel occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
	}

	/** Action for broadcast when an error occurs */
	private static final String ACTION_ERROR =
							   "com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.ERROR";
	/** Action for broadcast when a playlist is loaded */
	private static final String ACTION_PLAYLIST_LOADED =
                               "com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Action for broadcast when a playlist fails to load */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
                               "com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Action for broadcast when a playlist is expanded */
	private static final String ACTION_PLAYLIST_EXPANDED =
                               "com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Action for broadcast when a playlist is saved */
    private static final String ACTION_PLAYLIST_SAVED =
                               "com.renvafen.nasidi2018.Audio500532.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Action for starting an asynchronous loading of a playlist.
	 * 
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_MAX_AGE
	 */
	private static final String ACTION_LOAD =
							   "com.renvafen.nasidi2018.Audio500532.PlaylistManager.action.LOAD";
	/**
	 * Action for starting an asynchronous expansion of the current playlist.
	 * 
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 */
	private static final String ACTION_EXPAND =
							   "com.renvafen.nasidi2018.Audio500532.PlaylistManager.action.EXPAND";
	/**
	 * Action for starting an asynchronous saving of the current playlist.
	 * 
	 * @see #EXTRA_FILENAME
	 */
	private static final String ACTION_SAVE =
							   "com.renvafen.nasidi2018.Audio500532.PlaylistManager.action.SAVE";
	/**
	 * Action for cancelling any current operation.
	 */
	private static final String ACTION_CANCEL =
							   "com.renvafen.nasidi2018.Audio500532.PlaylistManager.action.CANCEL";
	/**
	 * Extra for an {@link Intent} containing the filename of a playlist to be loaded/saved.
	 * 
	 * @see #ACTION_LOAD
	 * @see #ACTION_SAVE
	 */
	private static final String EXTRA_FILENAME =
						  	   "com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME";
	/**
	 * Extra for an {@link Intent} containing the id of a playlist.
	 * 
	 */
	private static final String EXTRA_PLAYLIST_ID =
						  	   "com.renvafen.nasidi2018.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra for an {@link Intent} containing the maximum age of a file in
	 * milliseconds before it is considered stale.
	 * 
	 * @see #ACTION_LOAD
	 */
	private static final String EXTRA_MAX_AGE =
						  	   "com.renvafen.nasidi2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra for an {@link Intent} containing the resource id of a file names
	 * array to be expanded.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_FILES_RES_ID =
						  	   "com.renvafen.nasidi2018.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra for an {@link Intent} containing the resource id of a file titles
	 * array to be expanded.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TITLES_RES_ID =
						  	   "com.renvafen.nasidi2018.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra for an {@link Intent} containing the resource id of a file
	 * descriptions array to be expanded.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
						  	   "com.renvafen.nasidi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra for an {@link Intent} containing the resource id of a file track types
	 * array to be expanded.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
						   "com.renvafen.nasidi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra for an {@link Intent} containing the service status when an
	 * operation fails or is cancelled.
	 */
	private static final String EXTRA_STATUS =
						  	   "com.renvafen.nasidi2018.PlaylistManager.extra.STATUS";
	/**
	 * Extra for an {@link Intent} indicating whether to automatically save the
	 * playlist into a file after expanding it.
	 * <p/>
	 * If a filename was specified with the {@link #EXTRA_FILENAME} extra, then
	 * the playlist will be saved to that file once expanded.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
						  	   "com.renvafen.nasidi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Name of the preferences file holding the service status */
	private static final String PREFS_NAME =
						  	   "com.renvafen.nasidi2018.Audio500532.PlaylistManager";
	/** Key for writing playlist service status to preferences */
	private static final String STATUS = "STATUS";
}
