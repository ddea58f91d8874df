/*
 * An IntentService that loads, expands and saves playlists on its single worker thread and reports
 * each outcome as a local broadcast. A load fills the shared static currentPlaylist. An expand
 * uses that playlist as a template, builds a new one from four string-array resources and can save
 * it. A save writes currentPlaylist to a file. Each step records a status in SharedPreferences so
 * the static isLoading, isSaving and getStatus helpers can read progress from other components. A
 * cancel intent is handled on the main thread in onStartCommand, which flags the loader or
 * expander that onHandleIntent is running.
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

public class Audio500694_PlaylistManager extends IntentService 
{	
	/**
	 * The SharedPreferences file name is this prefix without its trailing dot, so the prefix
	 * "...PlaylistManager." gives the file "...PlaylistManager".
	 */
	private static final String NAME_PREFIX = "com.renvafen.nasidi2018.Audio500694.PlaylistManager.";
	
	private static final String BROADCAST_ACTION_PREFIX = "com.renvafen.nasidi2018.Audio500694.PlaylistManager.broadcast.";
	
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION =
										BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
										BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String ERROR_BROADCAST_ACTION = 
										BROADCAST_ACTION_PREFIX + "ERROR";
	
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = 
										BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
										BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String ACTION_PREFIX =
										"com.renvafen.nasidi2018.Audio500694.PlaylistManager.action.";
	
	public static final String LOAD_PLAYLIST_ACTION = 
										ACTION_PREFIX + "LOAD";
	
	public static final String EXPAND_PLAYLIST_ACTION =
										ACTION_PREFIX + "EXPAND";
	
	public static final String SAVE_PLAYLIST_ACTION = 
			 							ACTION_PREFIX + "SAVE";
	
	private static final String CANCEL_PLAYLIST_ACTION =
										ACTION_PREFIX + "CANCEL";
	
	private static final String EXTRA_PREFIX =
										"com.renvafen.nasidi2018.PlaylistManager.extra.";

	public static final String FILENAME_EXTRA =
										EXTRA_PREFIX + "FILENAME";
	
	public static final String MAX_AGE_MILLISECS_EXTRA =
										EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String PLAYLIST_ID_EXTRA =
										EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String STATUS_EXTRA = 
										EXTRA_PREFIX + "STATUS";
	
	public static final String FILES_RES_ID_EXTRA =
										EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String TITLES_RES_ID_EXTRA =
										EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String DESCRIPTIONS_RES_ID_EXTRA =
										EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String TRACK_TYPES_RES_ID_EXTRA =
										EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String SAVE_AFTER_EXPANDING_EXTRA =
										EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives one service instance and the static accessors can reach it. A
	 * successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
		
	/**
	 * These volatile fields are written by the worker thread in onHandleIntent and read on the
	 * main thread by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader 	loader;
	private volatile Playlist.PlaylistExpander 	expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; onHandleIntent checks it after a load and before building an
	 * expanded playlist.
	 */
	private volatile boolean cancelled;
	
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcastManager = null;
	
	public Audio500694_PlaylistManager() 
	{
		super ("Audio500694_PlaylistManager");
	}
		
	/**
	 * Builds an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent (Context c, String playlistFilename)
	{
		Intent intent = new Intent
									(
										LOAD_PLAYLIST_ACTION,
										null,
										c,
										Audio500694_PlaylistManager.class
									 );
		
		intent.putExtra(FILENAME_EXTRA, playlistFilename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return intent;
	}
	
	/**
	 * Returns a playlist only when the file opens, passes the age check and is read; otherwise it
	 * returns null and leaves a status of STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * caller's status if the loader was cancelled.
	 */
	private Playlist loadPlaylist (String playlistFilename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel a load in progress.
		loader = new Playlist.PlaylistLoader();
        			
		if (loader == null)
		{
			return playlist; 
		}
		
		PlaylistStatus newStatus = null;
		
		try
		{
			// Taken before open, so the time spent opening the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			
			loader.open (this, playlistFilename);
			
			// If the loader was cancelled, newStatus stays null and the status is left at whatever
			// the caller set, normally LOADING; a failed load is ERROR_LOADING. The caller then
			// sees null and reports not loaded or cancelled.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long ageMilliSecs = now - loader.timestamp;
                    			
    			// Only a positive limit is checked. A timestamp in the future gives a negative age
    			// and also counts as stale. With a one-day limit of 86,400,000 ms, a file written
    			// two days earlier has an age of 172,800,000 ms and is rejected.
    			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
    			{
    				newStatus = PlaylistStatus.STALE;
    				
    				setStatus (newStatus);
    				
    				return null;
    			}
    			
    			playlist = loader.readPlaylist (this);
    			
    			newStatus = PlaylistStatus.FRESH;
    				
    			setStatus (newStatus);
    			
    			// AudioService is told before onHandleIntent runs its cancel check, sets
    			// currentPlaylist and broadcasts.
    			AudioService.onPlaylistLoaded(playlist);
    			
    			return playlist;
			}
			else if (loader.hasFailed())
			{
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		catch (FileNotFoundException e) 
		{
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (newStatus != null)
		{
			setStatus (newStatus);
		}

		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, and returns UNKNOWN when none has been stored.
	 * setStatus stores name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = cw.getSharedPreferences
    			                 (NAME_PREFIX.substring(0, NAME_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	
    	if (sp != null && sp.contains("STATUS"))
    	{
    		status = PlaylistStatus.valueOf
    					(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}
	
	/**
	 * Returns NAME_PREFIX with its trailing dot, not ACTION_PREFIX.
	 */
	public static String getActionPrefix()
	{
		return NAME_PREFIX;
	}
	
	static boolean isExpanding (ContextWrapper cw)
	{
		PlaylistStatus status = getStatus (cw);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading (ContextWrapper cw)
	{
		PlaylistStatus status = getStatus (cw);

		// EXPANDING counts as loading here, and as saving in isSaving below.
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving (ContextWrapper cw)
	{
		PlaylistStatus status = getStatus (cw);

		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist (Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Validates its input, sets SAVING, then sets SAVED or ERROR_SAVING and broadcasts the
	 * matching result. An empty filename is an error, and broadcastError still adds the empty
	 * string as FILENAME_EXTRA because it skips only null.
	 */
	private void savePlaylist (Playlist playlist, String playlistFilename)
	{
		boolean error = false;
		
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
		{
			error = true;
		}
		else
		{
			setStatus (PlaylistStatus.SAVING);
			
			// Stored in the loader field while the status is SAVING, which is why onDestroy leaves
			// this save running.
			loader = new Playlist.PlaylistLoader (playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save (this, playlistFilename);
			}
			catch (IOException e)
			{
				error = true;
				
				e.printStackTrace();
			}
		}
		if (error)
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			
			broadcastError (playlistFilename, null);
		}
		else
		{
	    	setStatus (PlaylistStatus.SAVED);
	    	
	    	Intent broadcastIntent = new Intent();
	    	
	    	broadcastIntent.setAction (PLAYLIST_SAVED_BROADCAST_ACTION);
	    	broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra (FILENAME_EXTRA, playlistFilename);
	    	
	    	localBroadcastManager.sendBroadcast (broadcastIntent);
		}
	}
	
	/**
	 * The field is updated first, and broadcastError reads it. The preference write uses commit,
	 * which writes synchronously on the worker thread, so a getStatus call made right afterwards
	 * sees the new value.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		
    	SharedPreferences sp = getSharedPreferences(NAME_PREFIX.substring
    			                                    (0, NAME_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) 
		{
			SharedPreferences.Editor editor = sp.edit();	
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS_EXTRA comes from the status field, so callers set the status before calling this. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError (String playlistFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
    	
		broadcastIntent.setAction (ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra (STATUS_EXTRA, status.name());
		if (playlistFilename != null)
		{
		    broadcastIntent.putExtra (FILENAME_EXTRA, playlistFilename);
		}
		if (playlistId != null)
		{
		    broadcastIntent.putExtra (PLAYLIST_ID_EXTRA, playlistId);
		}
		
		localBroadcastManager.sendBroadcast (broadcastIntent);
		
		return;
	}

	@Override
    public void onCreate() 
	{
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance (this);
    }
	
	@Override
	public void onDestroy()
	{
		// Stop any work still in progress, but let a running save finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled even during a save, because the save runs through the loader.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent. The cancel intent is still passed to
     * super and later reaches onHandleIntent, which does nothing with it. stopSelf leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) 
    {
    	if (intent != null)
    	{
	    	String action = intent.getAction();
	    	
	    	if (CANCEL_PLAYLIST_ACTION.equals(action))
	    	{		
	    	    cancelled = true;

	            if (loader != null)
	            {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null)
	            {
	                expander.cancel();
	            }
	    	    
	            stopSelf();
	    	}
    	}
	    
    	return super.onStartCommand (intent, flags, startId);
    }
    
    /**
     * Intents are handled here one at a time on the service's worker thread.
     */
    @Override
    protected void onHandleIntent (Intent intent) 
    {
    	if (intent == null)
    	{
    		return;
    	}

    	final String action = intent.getAction();
    	    	
    	if (LOAD_PLAYLIST_ACTION.equals(action))
    	{
        	// LOADING is recorded before the filename is checked, and a missing filename then
        	// moves the status to ERROR_LOADING.
        	setStatus (PlaylistStatus.LOADING);
        	
            final String playlistFilename =
            		intent.getStringExtra (FILENAME_EXTRA);

            // A missing extra means a one-day limit. createLoadIntent always sends
            // 0, which means no limit.
            final long maxAgeMilliSecs = intent.getLongExtra
            		(MAX_AGE_MILLISECS_EXTRA,
            		 DateUtils.DAY_IN_MILLIS);
            
            Playlist playlist = null;
            
    		// With a null filename, the error broadcast carries no FILENAME_EXTRA.
    		if (playlistFilename == null || "".equals(playlistFilename))
    		{
    			setStatus (PlaylistStatus.ERROR_LOADING);
    			
    			broadcastError (playlistFilename, null);
    			
    			return;
    		}
    		else
    		{
    			playlist = loadPlaylist (playlistFilename, maxAgeMilliSecs);
    		}
    		// A cancel takes priority even if loadPlaylist succeeded. In that case the status
    		// becomes CANCELLED_LOADING, currentPlaylist is left unchanged, and AudioService has
    		// already been notified.
    		if (cancelled ||
    		                (loader != null && loader.isCancelled())
    		                || (expander != null && expander.isCancelled()))
    		{		    	
    	    	setStatus (PlaylistStatus.CANCELLED_LOADING);

    	    	broadcastError (playlistFilename, null);

    			return;
    		}
    		if (playlist != null)
    		{
    			Intent broadcastIntent = (playlist != null) 
    										? new Intent() : null;
    	    	
    	    	if (broadcastIntent != null)
    	    	{
    	    		broadcastIntent.setAction
    	    		(PLAYLIST_LOADED_BROADCAST_ACTION);
     	    		
    	    		broadcastIntent.addCategory
    	    		(Intent.CATEGORY_DEFAULT);

        			currentPlaylist = playlist;

        			broadcastIntent.putExtra
        			(FILENAME_EXTRA, playlistFilename);
    				broadcastIntent.putExtra
    				(PLAYLIST_ID_EXTRA, playlist.id);
    				
    				localBroadcastManager.sendBroadcast (broadcastIntent);	
    	    	}
    		}
    	    else
    		{
        		Intent broadcastIntent = new Intent();
        		
        		broadcastIntent.setAction
        		(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
         		
        		broadcastIntent.addCategory
        		(Intent.CATEGORY_DEFAULT);
        		
        		broadcastIntent.putExtra
        		(STATUS_EXTRA, status.name());
        		broadcastIntent.putExtra
        		(FILENAME_EXTRA, playlistFilename);
        		
        		localBroadcastManager.sendBroadcast(broadcastIntent);
    		}
			
    		return;
    	}
    	else
    	if (EXPAND_PLAYLIST_ACTION.equals(action))
    	{
    		setStatus (PlaylistStatus.EXPANDING);
    		
    		// Expanding requires a playlist that was loaded earlier. A local copy is taken so a
    		// later change to the static field does not affect this build.
    		final Playlist template = currentPlaylist;
    		
    		if (template == null)
    		{
    			setStatus (PlaylistStatus.ERROR_EXPANDING);
    			
    			broadcastError (null, null);
    			
    			return;
     		}
    		
            final String 
            templatePlaylistId = template.id;
    		
    		// The caller must supply all four array ids. A missing extra becomes 0, and
    		// getStringArray rejects 0 with Resources.NotFoundException.
    		final int filesResId =
    				intent.getIntExtra
    				(FILES_RES_ID_EXTRA, 0);

    		final int titlesResId =
    				intent.getIntExtra
    				(TITLES_RES_ID_EXTRA, 0);
    		
    		final int descriptionResId =
    				intent.getIntExtra
    				(DESCRIPTIONS_RES_ID_EXTRA, 0);

    		final int trackTypesResId =
    				intent.getIntExtra
    				(TRACK_TYPES_RES_ID_EXTRA, 0);
    		
    		final String playlistFilename =
    				intent.getStringExtra
    				(FILENAME_EXTRA);

    		// An empty filename turns saving off. A null filename does not, so savePlaylist then
    		// reports ERROR_SAVING.
    		final boolean saveAfterExpanding =
    				("".equals (playlistFilename))
                            ? false
                            : intent.getBooleanExtra
                            	(SAVE_AFTER_EXPANDING_EXTRA, false);
    		
    		String[] audioFiles 	= null;
    		String[] titles 		= null;
    		String[] descriptions 	= null;
    		String[] trackTypes 	= null;

    		Playlist newPlaylist = null;
    		
    		if (cancelled)
		    {		
    			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
		    	
		    	broadcastError (null, templatePlaylistId);
    			
		    	newPlaylist = null;
		    	return;
		    }
    		else if (template != null)
    		{
	    		final Resources res = getResources();
	    		
	    		if (res != null)
	    		{
		    		// Kept in the field so a cancel can reach it. The new playlist takes the
		    		// template's id, title and metadata, plus tracks from the four parallel
		    		// arrays.
		    		expander = new Playlist.PlaylistExpander (this, template.id, template.title);
		    		
		    		if (expander != null)
		    		{
			    		audioFiles =
			    				res.getStringArray (filesResId);

			    		titles =
			    				res.getStringArray (titlesResId);

			    		descriptions =
			    				res.getStringArray (descriptionResId);

			    		trackTypes =
			    				res.getStringArray (trackTypesResId);

		    			expander.description = template.description;

		    			expander.artwork = template.artwork;

		    			expander.author = template.author;

		    			expander.category = template.category;

		    			newPlaylist = expander.addTracks (audioFiles, titles, descriptions, trackTypes)
		    								  .build();
		    		}
	    		}
    		}
    		// Catches a cancel that arrived while the expander was building.
    		if (expander != null && expander.isCancelled())
    		{
    			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
    	    	
    	    	broadcastError (null, templatePlaylistId);

    			return;
    		}
    		
    		Intent broadcastIntent = null;
    		
    		if (newPlaylist != null)
    		{
    			setStatus (PlaylistStatus.EXPANDED);

    			// AudioService receives the template, while currentPlaylist is replaced by the new
    			// playlist, so a later SAVE writes the expanded one.
    			AudioService.onPlaylistExpanded (template);
    			
    	    	broadcastIntent = (newPlaylist != null) 
    	    								? new Intent() : null;
    	    	
    	    	if (broadcastIntent != null)
    	    	{
    	    		broadcastIntent.setAction
    	    		(PLAYLIST_EXPANDED_BROADCAST_ACTION);
     	    		
    	    		broadcastIntent.addCategory
    	    		(Intent.CATEGORY_DEFAULT);

        			currentPlaylist = newPlaylist;

    				broadcastIntent.putExtra
    				(PLAYLIST_ID_EXTRA, newPlaylist.id);
    				
    				localBroadcastManager.sendBroadcast (broadcastIntent);	
    	    	}
    		}
	    	
	    	if (newPlaylist != null)
	    	{
		    	// The save runs after the EXPANDED broadcast and overwrites the status, so the
		    	// final stored status is SAVED or ERROR_SAVING, not EXPANDED.
		    	if (saveAfterExpanding)
		    	{		    		
			    	savePlaylist (newPlaylist, playlistFilename);
		    	}
	    	}
    	    else
    		{
    	    	// Reached when no playlist was built, for example when getResources returned null
    	    	// or build returned null.
    	    	setStatus (PlaylistStatus.ERROR_EXPANDING);
		    	
		    	broadcastError (null, templatePlaylistId);
    		}
    		
    		return;
    	}
    	else
    	if (SAVE_PLAYLIST_ACTION.equals(action))
    	{
	    	setStatus (PlaylistStatus.SAVING);
	    	
	    	// Saves whatever currentPlaylist holds. If nothing has been loaded, savePlaylist sees
	    	// null and reports ERROR_SAVING.
	    	savePlaylist (currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));

    		return;
    	}
    	else
    	if (CANCEL_PLAYLIST_ACTION.equals(action))
    	{		
    		// Cancelling is handled in onStartCommand
    	}
    }
}
