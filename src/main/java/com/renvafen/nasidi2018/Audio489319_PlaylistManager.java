/*
 * Runs playlist loading, expansion and saving on an IntentService worker, one intent at a time,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so the static helpers can read progress from
 * other components. The loaded or expanded playlist is kept in a static field. EXPAND uses that
 * field as its template, so a LOAD or setSharedPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audio489319_PlaylistManager extends IntentService {
   /**
    * Static so that it outlives each service instance; LOAD and EXPAND replace it and SAVE writes
    * it out.
    */
   private static Playlist sharedPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker. Once set, cancelled is never cleared in this instance.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;

   public Audio489319_PlaylistManager() {
      super("Audio489319_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The zero max age turns off the staleness check in loadPlaylist; LOAD intents built without
    * this extra get one day instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.renvafen.nasidi2018.Audio489319.PlaylistManager.action.LOAD", null, context, Audio489319_PlaylistManager.class);
      intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist on success and null otherwise, leaving the reason in status. The
    * exception is a cancelled open, which sets no status and is detected by the caller.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      PlaylistStatus playlistStatus = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         Playlist.PlaylistLoader loader = this.loader;

         try {
            // The clock is read before open, so time spent opening does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if(loader.isCancelled() || loader.hasFailed()) {
               // A failed open is ERROR_LOADING; a cancelled one is reported by the caller.
               if(loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }

            long playlistAgeMillis = now - loader.timestamp;
            // A timestamp in the future, giving a negative age, is also STALE. Example: a max age
            // of one day (86,400,000 ms) and a file written 25 hours ago (90,000,000 ms) give
            // STALE.
            if(maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            Playlist loadedPlaylist = loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
            return loadedPlaylist;
         } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(playlistStatus);
      }

      return null;
   }

   /**
    * Reads the status last written by setStatus, giving UNKNOWN when none is stored. valueOf
    * throws on a name that is not a constant, which setStatus avoids by always storing name().
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.renvafen.nasidi2018.Audio489319.PlaylistManager", Context.MODE_PRIVATE);
      return prefs != null && prefs.contains("STATUS")?PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())):status;
   }

   public static String getActionPrefix() {
      return "com.renvafen.nasidi2018.Audio489319.PlaylistManager.";
   }

   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Success
    * broadcasts PLAYLIST_SAVED with the filename and returns before the error path.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * The field copy is what broadcasts report; the stored copy serves readStatus. commit, unlike
    * apply, finishes the write before returning.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.renvafen.nasidi2018.Audio489319.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * The status sent is whatever the caller set just before, so setStatus must precede each call.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         broadcastIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         broadcastIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   /**
    * These checks read the persisted status, so other components can call them while the worker
    * runs.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A load in progress is marked cancelled, but not while the status is SAVING, so a running
      // save is left to finish.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.renvafen.nasidi2018.Audio489319.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.renvafen.nasidi2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked after loading and wins over any result, reported as
               // CANCELLED_LOADING.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     sharedPlaylist = playlist;
                     loadedIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }

                  return;
               }

               // A null result is broadcast as not loaded, carrying the status loadPlaylist set,
               // such as STALE, NOT_FOUND or ERROR_LOADING.
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               notLoadedIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            // Only a null or empty filename reaches this point.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.renvafen.nasidi2018.Audio489319.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist templatePlaylist = sharedPlaylist;
            if(templatePlaylist != null) {
               // The template id is captured here, so the error broadcasts below name the
               // template.
               String templateId = templatePlaylist.id;
               int filesResId = intent.getIntExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.renvafen.nasidi2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int typesResId = intent.getIntExtra("com.renvafen.nasidi2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME");
               // Saving needs both the flag and a filename other than the empty string.
               boolean saveAfterExpanding = intent.getBooleanExtra("com.renvafen.nasidi2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
               Playlist expandedPlaylist = null;
               Resources resources = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, templatePlaylist.id);
                  return;
               } else if(templatePlaylist != null && (resources = this.getResources()) != null) {
                  // The expander takes the template's id and title in its constructor, and its
                  // description, artwork, author and category by field. The tracks come from four
                  // string arrays named by resource ids in the intent.
                  this.expander = new Playlist.PlaylistExpander(this, templatePlaylist.id, templatePlaylist.title);
                  if(this.expander != null) {
                     String[] trackFiles = resources.getStringArray(filesResId);
                     String[] trackTitles = resources.getStringArray(titlesResId);
                     String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(typesResId);
                     this.expander.description = templatePlaylist.description;
                     this.expander.artwork = templatePlaylist.artwork;
                     this.expander.author = templatePlaylist.author;
                     this.expander.category = templatePlaylist.category;
                     expandedPlaylist = this.expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                  }
               }

               // A cancel that arrives during expansion overrides any built playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, templateId);
                  return;
               }

               if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(templatePlaylist != null) {
                     // AudioService is told about the template before sharedPlaylist is replaced
                     // with the expanded playlist.
                     AudioService.onPlaylistExpanded(templatePlaylist);
                  }

                  if(expandedPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.renvafen.nasidi2018.Audio489319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     sharedPlaylist = expandedPlaylist;
                     expandedIntent.putExtra("com.renvafen.nasidi2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // The save runs after the broadcast, so listeners get PLAYLIST_EXPANDED before
                  // any PLAYLIST_SAVED or save error.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, templateId);
               }
               return;
            }

            // With no template playlist, the error carries neither a filename nor an id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.renvafen.nasidi2018.Audio489319.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist was last loaded or expanded; savePlaylist sets SAVING again
            // itself.
            this.savePlaylist(sharedPlaylist, intent.getStringExtra("com.renvafen.nasidi2018.PlaylistManager.extra.FILENAME"));
            return;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // IntentService queues intents for a single worker, so CANCEL is handled here on the main
         // thread to reach the job already running. The intent still goes to the superclass and is
         // queued, but onHandleIntent matches no action for it.
         if("com.renvafen.nasidi2018.Audio489319.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stopping the service runs onDestroy, which cancels again anything still pending or
            // running.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
