/*
 * Keeps an in-memory map of downloaded audio for the current cache file. It starts download, load,
 * save and update work in other services through intents, and handles their results in four local
 * broadcast receivers registered in onCreate. Each download request raises activeDownloadCount and
 * puts the service in the foreground. Each finished, cancelled or failed download that it counted
 * lowers the counter again; at zero the map is saved if it changed and the notification is
 * removed. Maps are also kept in a static registry by file name, so selectCache and the loader
 * results can swap and merge them. Every item state change is rebroadcast locally for screens to
 * redraw.
 */
package com.renvafen.nasidi2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoadTask {

    /**
     * Maps by cache file name, shared by every instance in the process. It is created lazily by
     * registerCache, so getCacheMap returns null until the first registration.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file the current map belongs to, empty until a cache is selected. While it
     * is empty, SAVE_CACHE and LOAD_CACHE requests without a FILENAME extra do nothing, because
     * startSaver and startLoader reject empty names.
     */
    private String currentFileName = "";
    /**
     * File whose save is running. startSaver refuses the same name again until the saver receiver
     * clears it on SAVED, CANCELLED or ERROR. It starts as null and is set to empty in onCreate.
     */
    private String savingFileName;
    /**
     * File whose load is running. startLoader refuses the same name until the loader receiver
     * clears it for that name.
     */
    private String loadingFileName;
    /**
     * Load to start once the running save reports back. startLoader and the LOADED handler clear
     * it when that name is loaded.
     */
    private String pendingLoadName = "";

    /**
     * Wall-clock times in milliseconds, compared by hasUnsavedChanges. A state change or a
     * successful load stamps lastChangeTime; a SAVED result for the running save stamps
     * lastSaveTime. Both start at 0, so nothing counts as changed before the first stamp.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /** Number of downloads in progress; the service leaves the foreground when it drops to zero. */
    private int activeDownloadCount;

    /**
     * Turns the map's removal results into DELETED or ERROR broadcasts. It must stay declared
     * above cacheMap: field initializers run in textual order, and the map below is built with
     * this listener, so moving it lower would hand the map a null.
     */
    private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener()
    {
        @Override
        public final void onRemoved(String key, String filename, boolean success)
        {
            if (success)
                broadcastDeleted(key, filename);
            else
                broadcastError(key, getString(R.string.unable_to_delete_file,filename));
        }
    };

    /**
     * Attached to every map this service adopts. A state change first stamps lastChangeTime, so
     * hasUnsavedChanges turns true and the next saveIfChanged writes the map. It then goes out as
     * a local STATUS_CHANGE broadcast carrying the state's enum name and the item key, and is
     * finally passed to externalStatusListener if one is set.
     */
    private PlaylistLoadTask.StatusListener statusForwarder = new PlaylistLoadTask.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.renvafen.nasidi2018.extra.STATUS", status.name());
            i.putExtra("com.renvafen.nasidi2018.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status);
        }
    };

    /** Keys of downloads that this service counts and that have not finished yet */
    private Set<String> pendingDownloads;

    /**
     * Posts progress under the same id as the foreground notification, so each update replaces it
     * rather than adding a second one.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Initial working map with no file name. It gets its status listener in onCreate and is
     * replaced once a named cache is selected or loaded.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy; a
     * non-null field means it is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private PlaylistLoadTask.StatusListener externalStatusListener;

    /**
     * Set in onCreate. Every broadcast helper below uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Stores the map under the name or, when the map is null, removes that entry. Null or empty
     * names are ignored, so the unnamed working map never enters the registry.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            if (cacheRegistry != null)
            {
                if (cacheMap != null)
                    cacheRegistry.put(filename, cacheMap);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheRegistry != null)
                cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * The broadcasts after which a screen's rows show new cache states.
     */
    public static IntentFilter cacheChangeFilter()
    {
        // Covers STATUS_CHANGE, DOWNLOADED, DELETED, ERROR and LOADED only. Receivers built from
        // this filter do not get DOWNLOADING, CANCELLED, SAVED or ALREADY_IN_CACHE.
        IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.renvafen.nasidi2018.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.renvafen.nasidi2018.AudioCache.broadcast.DELETED");
        filter.addAction("com.renvafen.nasidi2018.AudioCache.broadcast.ERROR");
        filter.addAction("com.renvafen.nasidi2018.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Saves the current map under currentFileName only when a change was stamped after the last
     * confirmed save. Called whenever the download counter reaches zero, and from onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Records in private preferences that a cache file is no longer to be merged;
     * mergeAndDeleteFile reads the same key and skips such names. No method in this class clears
     * the flag, so it persists across restarts.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so it can be fetched with
     * getCacheMap by the FILENAME extra. The name is then marked as saving, and a second call with
     * it is dropped until the saver receiver clears the mark. Starting a save for another name
     * meanwhile overwrites savingFileName, so the receiver ignores the first save's result. The
     * saver is started as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(this.savingFileName)))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            saverIntent.putExtra("com.renvafen.nasidi2018.extra.FILENAME", filename);
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the cache registered under filename the current one, or creates and loads it if none
     * is registered.
     */
    private void setCurrentCache(String filename, boolean create)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            // No registered map: start from an empty one, register it under the name and start the
            // loader for that file. The previous map is dropped here unless the caller registered
            // it first, as selectCache does.
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.statusForwarder;
            registerCache(filename, this.cacheMap);
            startLoader(filename);
        }
        else
        {
            // Adopt the registered map and attach this service's listeners, so its removals and
            // state changes are broadcast from here.
            map.removalListener = this.mapListener;
            map.statusListener = this.statusForwarder;
            // With create set, the map being replaced is passed to the registered map's mergeFrom
            // before the switch. Nothing is merged when both are the same object.
            if ((create) && (this.cacheMap != null))
            {
                if (map != this.cacheMap)
                {
                    map.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = map;
        }

        // A later LOADED result is matched against this name; a LOADED for it calls this method
        // again with create=true.
        this.currentFileName = filename;
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", fromUri);
        i.putExtra("com.renvafen.nasidi2018.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * fromUri goes out under the FILE extra, the same key that STATUS_CHANGE uses.
     */
    final void broadcastError(String fromUri, String errorMsg)
    {
        Intent i = new Intent();
        i.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.renvafen.nasidi2018.extra.ERROR_MESSAGE", errorMsg);
        i.putExtra("com.renvafen.nasidi2018.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Error with no message and an empty FILE extra. It is sent when a load or save fails, or when
     * a download error arrives without a message.
     */
    final void broadcastEmptyError()
    {
        Intent i = new Intent();
        i.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.renvafen.nasidi2018.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used for cancelled loads and saves; the name is sent under FILENAME.
     */
    final void broadcastCancelled(String fromUri)
    {
        Intent i = new Intent();
        i.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.renvafen.nasidi2018.extra.FILENAME", fromUri);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.renvafen.nasidi2018.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent both for deletions finished by deleteCacheEntry and for removals reported through
     * mapListener.
     */
    final void broadcastDeleted(String fromUri, String path)
    {
        Intent i = new Intent();
        i.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", fromUri);
        i.putExtra("com.renvafen.nasidi2018.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Built once and reused. startDownload clears the content text and the PROGRESS handler sets
     * the file name and progress on this same builder, so earlier values stay until overwritten.
     * The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Used by SAVE_CACHE and selectCache; the duplicate and empty-name checks live in startSaver.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, this.cacheMap);
    }

    /**
     * For example, lastChangeTime 5000 and lastSaveTime 4000 gives true; after a SAVED stamped at
     * 6000 it gives false until the next change. Equal times count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The set is created lazily, and the receivers set it back to null once it is empty. An
     * ArraySet keeps one entry per key, so adding a key twice changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up the notification channel, the working map and the four receivers. The checks for
        // null fields mean that nothing is registered twice.
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on, and the foreground notification needs one
        // there. Low importance, and no lock-screen content, badge, lights or vibration, keep the
        // download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY instance, is replaced by a fresh map, so the status
        // listener is never set on the shared EMPTY object.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(this.mapListener);
        this.cacheMap.statusListener = this.statusForwarder;

        // Results from FileDownloader: started, progress, finished, cancelled and failed
        // downloads.
        if ((this.downloaderReceiver == null))
        {
            IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renvafen.nasidi2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renvafen.nasidi2018.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renvafen.nasidi2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renvafen.nasidi2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        // Resetting savingFileName here turns its initial null into an empty name, which no real
        // file name matches, so the first startSaver is not blocked.
        if ((this.saverReceiver == null))
        {
            IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renvafen.nasidi2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renvafen.nasidi2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFileName = "";
            }
        }

        // Results from AudioCacheLoader for both normal loads and merge-and-delete loads;
        // loadingFileName is reset the same way as savingFileName.
        if ((this.loaderReceiver == null))
        {
            IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renvafen.nasidi2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renvafen.nasidi2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renvafen.nasidi2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        // Results from AudioCacheUpdater, which records downloads that belong to a cache file
        // other than the current one.
        if ((this.updaterReceiver == null))
        {
            IntentFilter filter = new IntentFilter("com.renvafen.nasidi2018.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renvafen.nasidi2018.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renvafen.nasidi2018.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so every start intent must carry one. START
        // only turns the service into a started one (see startDownload), and SET_ITEM is accepted
        // and ignored.
        String action = intent.getAction();
        if (action.equals("com.renvafen.nasidi2018.AudioCache.action.START"))
        { // Do nothing
        }
        else if (action.equals("com.renvafen.nasidi2018.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
            // Without a FILENAME extra the current cache file is saved; if that name is empty too,
            // startSaver drops the request.
            if (((filename == null) || (filename.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0))
                filename = this.currentFileName;
            // With ONLY_IF_CHANGED the save is skipped unless a change was stamped after the last
            // confirmed save.
            boolean onlyIfDirty = intent.getBooleanExtra("com.renvafen.nasidi2018.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfDirty) || (hasUnsavedChanges()))
                saveCache(filename);
        }
        else if (action.equals("com.renvafen.nasidi2018.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
            // Same fallback as for SAVE_CACHE; a name already loading is ignored by startLoader.
            if (((filename == null) || (filename.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0))
                filename = this.currentFileName;
            startLoader(filename);
        }
        else if (action.equals("com.renvafen.nasidi2018.AudioCache.action.SET_ITEM"))
        { // Do nothing
        }
        else if (action.equals("com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD"))
            startDownload(intent.getStringExtra("com.renvafen.nasidi2018.extra.FROM_URI"),
                    intent.getBooleanExtra("com.renvafen.nasidi2018.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.renvafen.nasidi2018.extra.AUTOPLAY_INTENT"));
        else if (action.equals("com.renvafen.nasidi2018.AudioCache.action.DELETE")) {
            deleteCacheEntry(intent.getStringExtra("com.renvafen.nasidi2018.extra.FROM_URI"));
        }
        // Not sticky: if the process is killed, the system does not recreate the service unless
        // new start requests arrive.
        return Service.START_NOT_STICKY;
    }

    /**
     * Plain download: it uses an existing cached copy when there is one and does not autoplay.
     */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the download was started, is already pending, or the file is already
     * cached. Returns false for a missing map, an empty url or no network. Apart from a pending
     * key, every path raises the counter first; a download that is actually started holds the
     * count until its result arrives, and every other path lowers it again before returning.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent playOnEnd) {
        boolean success;
        // A key that is already pending counts as success without raising the counter, so each
        // pending download is counted only once.
        if (isPendingDownload(url))
            success = true;
        else {
            Notification notification = this.getNotificationBuilder().setContentText("").build();
            // The counter is raised and the service goes foreground before any check. Receivers
            // lower the counter and leave the foreground when it reaches zero; a request that
            // starts no download lowers it again at once.
            this.activeDownloadCount = this.activeDownloadCount + 1;
            this.startForeground(R.id.audio_download_notification, notification);
            // Started as well as bound, so a download outlives the screen that asked for it.
            this.startService(new Intent("com.renvafen.nasidi2018.AudioCache.action.START", null, this, AudioCacheService.class));

            // Invalid requests have already raised the counter above; endUnstartedDownload at the
            // end undoes that.
            if (this.cacheMap == null || url == null || url.length() <= 0) {
                success = false;
            } else {
                String path;
                // Without overwrite, a cached key whose file still exists is answered at once: its
                // state becomes READY, an ALREADY_IN_CACHE broadcast carries its path, and the
                // counter is undone. If the file has gone, the key is downloaded again.
                if (!overwrite && this.cacheMap.isCached(url)) {
                    path = this.cacheMap.getPath(url);
                    if (new File(path).exists()) {
                        cacheMap.setState(url, CacheItem.CacheState.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", url);
                        cachedIntent.putExtra("com.renvafen.nasidi2018.extra.TO_PATH", path);
                        this.localBroadcastManager.sendBroadcast(cachedIntent);
                        endUnstartedDownload();
                        return true;
                    }
                }

                // With no network the request fails before the item is marked QUEUED, so its state
                // stays as it was.
                if (!NetworkPolicy.isAvailable()) {
                    success = false;
                } else {
                    // Marked QUEUED before the downloader starts, so cancelDownload can already
                    // cancel it.
                    cacheMap.setState(url, CacheItem.CacheState.QUEUED);
                    path = cacheMap.getDirectory();
                    (new File(path)).mkdirs();
                    // A new file name is created and stored for the key, and the full path sent to
                    // the downloader is then read back through getPath.
                    path = this.cacheMap.createFileName(url);
                    cacheMap.setFileName(url, path);
                    path = this.cacheMap.getPath(url);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.renvafen.nasidi2018.extra.TO_PATH", path);
                    downloadIntent.putExtra("com.renvafen.nasidi2018.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", autoplay);
                    // The receivers compare an AUDIO_CACHE_FILENAME extra on the downloader's
                    // broadcasts with currentFileName to tell downloads for this cache from
                    // downloads for another one.
                    downloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloadIntent.putExtra("com.renvafen.nasidi2018.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playOnEnd != null) {
                        downloadIntent.putExtra("com.renvafen.nasidi2018.extra.AUTOPLAY_INTENT", playOnEnd);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cache shortcut above is skipped.
                    downloadIntent.putExtra("com.renvafen.nasidi2018.extra.OVERWRITE", false);
                    // Sent with an Accept header for audio, plus text/html listed under
                    // UNACCEPTABLE_MIME_TYPES.
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.renvafen.nasidi2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(downloadIntent);
                    // Recorded after the start request, so the receivers know that a later result
                    // for this key must lower the counter.
                    this.addPendingDownload(url);
                    success = true;
                }
            }
            if (!success)
                endUnstartedDownload();
        }
        return success;
    }

    /**
     * Undoes the counter rise of a request that started no download. For example, a count of 1
     * drops to 0: the map is saved if it changed and the foreground notification is removed. A
     * count of 2 drops to 1, and the service stays in the foreground for the other download.
     */
    private void endUnstartedDownload()
    {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final void cancelDownload(String url)
    {
        // Only asks the downloader to cancel. The state, the pending set and the counter change
        // when its CANCELLED broadcast reaches FileDownloaderReceiver. Items in any state other
        // than QUEUED or DOWNLOADING are left alone.
        if ((this.cacheMap != null)&&(url != null) && (url.length() > 0))
        {
            CacheItem.CacheState status = this.cacheMap.getState(url);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING))
            {
                Intent cancelIntent = new Intent("com.renvafen.nasidi2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", url);
                cancelIntent.putExtra("com.renvafen.nasidi2018.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.renvafen.nasidi2018.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * This and the two setters below do nothing after onDestroy, when cacheMap is null.
     */
    public final void setCached(String url, boolean cached)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setCached(url, cached);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (this.cacheMap != null)
            this.cacheMap.setState(key, status);
    }

    public final void updateProgress(String key, int progress)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final boolean deleteCacheEntry(String key) {
        boolean success;
        // Returns false for a missing map, an empty key, no network, or a key that is not marked
        // cached.
        if ((this.cacheMap == null)||(key == null)||(key.length() <= 0)||(!NetworkPolicy.isAvailable())||(!this.cacheMap.isCached(key))) {
            success = false;
        } else {
            final String path = this.cacheMap.getPath(key);
            // No file on disk: the entry is reset synchronously, without a broadcast, and true is
            // returned. An empty path leaves the entry as it is but still returns true.
            if ((path == null) || (path.length() <= 0) || !new File(path).exists()) {
                if ((path != null) && (path.length() > 0)) {
                    this.cacheMap.setCached(key, false);
                    this.cacheMap.setState(key, CacheItem.CacheState.READY);
                }
                success = true;
            } else {
                // The map is held here, as onDestroy clears the field before a late result.
                final AudioCacheMap map = this.cacheMap;
                // The deletion runs as a task, and true only means it was started. The callback
                // marks the key uncached and READY and broadcasts DELETED, or broadcasts ERROR
                // with the path.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            map.setCached(key, false);
                            map.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
                success = true;
            }
        }
        return success;
    }

    public final CacheItem getItem(String key) {
        // After onDestroy, CacheItem.empty() is returned in place of a map lookup.
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key)
    {
        // isTracked asks whether the map has an entry for the key; isCached asks whether that
        // entry is marked cached. Both return false after onDestroy.
        return (this.cacheMap != null ? this.cacheMap.hasItem(key) : false);
    }

    public final boolean isCached(String key)
    {
        return (this.cacheMap != null ? this.cacheMap.isCached(key) : false);
    }

    /**
     * Switches to another cache file. The outgoing named map is registered and saved before the
     * switch. A new name then either adopts the map registered under it or starts from an empty
     * map and loads the file. Selecting the current name again does nothing.
     */
    public final void selectCache(String filename)
    {
        // filename must not be null; an empty name is ignored.
        if (filename.length() > 0)
        {
            if (this.cacheMap != null)
            {
                if((!filename.equals(this.currentFileName))) {
                    if((this.currentFileName != null)&&(this.currentFileName.length() > 0)) {
                        // The outgoing map is registered under its own name before being saved, so
                        // getCacheMap can find it again after the switch.
                        registerCache(this.currentFileName, this.cacheMap);
                        saveCache(this.currentFileName);
                    }
                    else {
                        // No named cache yet: the unnamed working map goes through setCurrentCache
                        // with create=true. If the new name already has a registered map, the
                        // working map is handed to its mergeFrom; otherwise the working map is
                        // replaced by an empty one and the file is loaded.
                        setCurrentCache(filename, true);
                        return;
                    }
                }
                else
                    return;
            }

            // Reached after the outgoing map is saved, or when cacheMap is null; nothing is merged
            // here.
            setCurrentCache(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file for merging into the current one. The LOADED
     * handler does the merge and then deletes that file. filename must not be null.
     */
    public final void mergeAndDeleteFile(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
            // Names already marked not found, and the current file, are skipped, so a file is
            // never merged into itself.
            if ((notFound)||(filename.equals(this.currentFileName)))
                return;

            // This intent goes straight to the loader rather than through startLoader, so
            // loadingFileName stays untouched and the LOADED handler's merge branch reacts to the
            // result.
            Intent mergeAndDeleteIntent = new Intent(this, AudioCacheLoader.class);
            mergeAndDeleteIntent.putExtra("com.renvafen.nasidi2018.extra.FILENAME", filename);
            mergeAndDeleteIntent.putExtra("com.renvafen.nasidi2018.extra.MERGE_AND_DELETE", true);
            startService(mergeAndDeleteIntent);
        }
    }

    public final String getCachedPath(String key)
    {
        // Returns an empty string after onDestroy.
        return (this.cacheMap != null ? this.cacheMap.getPath(key) : "");
    }

    /**
     * Ignores an empty name and a name already being loaded. loadingFileName is cleared again by
     * the loader receiver when it gets LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
     */
    final void startLoader(String filename)
    {
        if ((filename != null)&&(filename.length() > 0)&&(!filename.equals(this.loadingFileName)))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.renvafen.nasidi2018.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(loaderIntent);
            if (filename.equals(this.pendingLoadName))
                this.pendingLoadName = "";
        }
    }

    final boolean isPendingDownload(String url)
    {
        // True only for keys recorded by startDownload or by a DOWNLOADING broadcast whose result
        // has not yet been handled.
        return ((this.pendingDownloads != null)&&(url != null)&&(this.pendingDownloads.contains(url)));
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no result changes the map after it is detached
        // below.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Names are reset so that a new instance of the service starts with no save or load
            // marked as running.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs after the saver receiver is unregistered, so this last save's result is not handled
        // here and lastSaveTime is not stamped.
        saveIfChanged();

        // Listeners are detached because the map may remain in the static registry after this
        // service is gone.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.removalListener = null;
        }
        // With the field null, the public methods fall back to false, empty or no-op results.
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Applies FileDownloader results to the current map, rebroadcasts them, and lowers the counter
     * for the downloads it counts. A finished download that belongs to another cache file is
     * passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentFile = false;

            boolean stop = true;
            // currentFile is true when the download was requested for the cache file that is
            // current now. For other files, only keys the current map already holds are updated
            // here.
            String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFileName)) {
                currentFile = true;
            }
            if ("com.renvafen.nasidi2018.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.renvafen.nasidi2018.extra.FROM_URI");
                if ((uri != null)&&(uri.length() > 0)&&((currentFile)||(cacheMap.hasItem(uri))))
                {
                    String pathFile = intent.getStringExtra("com.renvafen.nasidi2018.extra.TO_PATH");
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the key as pending even if startDownload did not record it, so its
                    // later result goes through the counting path below.
                    addPendingDownload(uri);
                    Intent bintent = new Intent();
                    bintent.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.DOWNLOADING");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.renvafen.nasidi2018.extra.FROM_URI", uri);
                    bintent.putExtra("com.renvafen.nasidi2018.extra.TO_PATH", pathFile);
                    localBroadcastManager.sendBroadcast(bintent);
                }
            }
            if ("com.renvafen.nasidi2018.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.renvafen.nasidi2018.extra.FROM_URI");
                if ((uri != null)&&(uri.length() > 0))
                {
                    if ((currentFile)||(cacheMap.hasItem(uri)))
                    {
                        String pathFile = intent.getStringExtra("com.renvafen.nasidi2018.extra.TO_PATH");
                        cacheMap.setCached(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay needs both the flag and a PendingIntent. A PendingIntent that
                        // has been cancelled is ignored.
                        if (intent.getBooleanExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", false)) {
                            PendingIntent playOnEnd = intent.getParcelableExtra("com.renvafen.nasidi2018.extra.AUTOPLAY_INTENT");
                            if (playOnEnd != null) {
                                try {
                                    playOnEnd.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // For example, a download for another file whose key is also in the
                        // current map lowers the counter only if the key is pending. A download
                        // for the current file always lowers it.
                        if ((currentFile)||(isPendingDownload(uri)))
                            stop = true;
                        else
                            stop = false;
                        // The key is removed before the updater is asked below. When the updater's
                        // SAVED result arrives, isPendingDownload is then false, so the counter is
                        // not lowered a second time.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, pathFile);
                        if(stop) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file the download is recorded by AudioCacheUpdater, even
                    // when the current map also took it above. If the current map did not hold the
                    // key, the pending entry is still there, and the updater's result lowers the
                    // counter.
                    if (!(currentFile))
                    {
                        // The download belongs to another cache file: let the updater record it there
                        String pathFile = intent.getStringExtra("com.renvafen.nasidi2018.extra.TO_PATH");
                        if ((filename != null)&&(filename.length() > 0)&&(uri != null)&&(uri.length() > 0)&&(pathFile != null)&&(pathFile.length() > 0))
                        {
                            Intent i = new Intent("com.renvafen.nasidi2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied, including the
                            // autoplay flag and PendingIntent; the file name, key and path are
                            // then set explicitly.
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.renvafen.nasidi2018.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.renvafen.nasidi2018.extra.KEY", uri);
                            i.putExtra("com.renvafen.nasidi2018.extra.PATH", pathFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                // DOWNLOADED ends here; the other branches check distinct actions, so only one of
                // them matches each broadcast.
                return;
            }
            if ("com.renvafen.nasidi2018.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.renvafen.nasidi2018.extra.FROM_URI");
                if ((uri != null)&&(uri.length() > 0)&&((currentFile)||(cacheMap.hasItem(uri))))
                {
                    // Byte counts are cast to int for setProgress, so values above
                    // Integer.MAX_VALUE do not fit.
                    long progress = intent.getLongExtra("com.renvafen.nasidi2018.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.renvafen.nasidi2018.extra.TOTAL_BYTES", 0);
                    String pathFile = intent.getStringExtra("com.renvafen.nasidi2018.extra.TO_PATH");
                    if (pathFile == null)
                        pathFile = "";
                    else
                    {
                        // Only the file name is shown: "/cache/song.mp3" becomes "song.mp3". With
                        // no '/', the last '\' is tried, and with neither the text is shown as it
                        // is.
                        int lastslash = pathFile.lastIndexOf('/');
                        if (lastslash < 0)
                            lastslash = pathFile.lastIndexOf('\\');
                        if (lastslash >= 0)
                            pathFile = pathFile.substring(lastslash+1);
                    }
                    Notification notification = getNotificationBuilder().setContentText(pathFile).
                            setProgress((int) total, (int) progress, false).build();
                    // Reposted under the foreground notification's id, so the ongoing notice shows
                    // the file and its progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.renvafen.nasidi2018.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.renvafen.nasidi2018.extra.FROM_URI");
                if ((uri != null)&&(uri.length() > 0)&&((currentFile)||(cacheMap.hasItem(uri))))
                {
                    // For the current file, stop keeps its initial true. For another file, only a
                    // pending key lowers the counter.
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    if (!(currentFile))
                        stop = isPendingDownload(uri);
                    if (stop)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.renvafen.nasidi2018.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.renvafen.nasidi2018.extra.FROM_URI");
                if ((uri != null)&&(uri.length() > 0)&&((currentFile)||(cacheMap.hasItem(uri))))
                {
                    // A non-empty message goes out with the key. Otherwise broadcastEmptyError
                    // sends an error with an empty FILE, so listeners cannot tell which key
                    // failed.
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.renvafen.nasidi2018.extra.ERROR_MESSAGE");
                    if ((errorMsg != null)&&(errorMsg.length() > 0))
                    {
                        Intent bintent = new Intent();
                        bintent.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.ERROR");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.renvafen.nasidi2018.extra.ERROR_MESSAGE", errorMsg).putExtra("com.renvafen.nasidi2018.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(bintent);
                    }
                    else
                        broadcastEmptyError();
                    // The counter follows the same rule as for cancelled downloads.
                    if (!(currentFile))
                        stop = isPendingDownload(uri);
                    if (stop)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal LOADED for the current file adopts the loaded map. A
     * merge-and-delete LOADED merges the current map into another file's map and deletes that
     * file. Failures clear loadingFileName only for the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renvafen.nasidi2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
                boolean success;
                if ((filename == null) || (filename.length() <= 0)) {
                    success = false;
                } else if (intent.getBooleanExtra("com.renvafen.nasidi2018.extra.MERGE_AND_DELETE", false)) {
                    success = false;
                    if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFileName))) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.removalListener = mapListener;
                            map.statusListener = statusForwarder;
                            if ((map != cacheMap) && (cacheMap != null)) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            // Registered under the current name. registerCache ignores this while
                            // that name is empty.
                            registerCache(currentFileName, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete task's result is not used.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                    }
                                });
                                deleteTask.execute(path);
                            }
                            // Marked not found and dropped from the registry, so
                            // mergeAndDeleteFile will not request this file again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }

                            success = true;
                        }
                    }
                } else if (filename.equals(currentFileName)) {
                    // The loaded file is the current cache: adopt its registered map, passing the
                    // current map to its mergeFrom if the two differ, and clear the load marks.
                    setCurrentCache(filename, true);
                    if (filename.equals(pendingLoadName))
                        pendingLoadName = "";
                    loadingFileName = "";
                    success = true;
                } else {
                    // A file loaded on request that is not the current cache can be asked for again.
                    if (filename.equals(loadingFileName))
                        loadingFileName = "";
                    success = false;
                }
                // A successful load or merge stamps lastChangeTime, so the next saveIfChanged
                // writes the merged or reloaded map under currentFileName.
                if (success)
                    lastChangeTime = System.currentTimeMillis();
                if (success)
                    broadcastLoaded(filename);
            } else if ("com.renvafen.nasidi2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
                // Only the file being loaded is reported. Cancelled merge loads do not match,
                // because mergeAndDeleteFile never sets loadingFileName.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.renvafen.nasidi2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
                // A missing merge source is marked so that it is not requested again. A missing
                // file for a normal load is reported as an empty error.
                if (intent.getBooleanExtra("com.renvafen.nasidi2018.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastEmptyError();
                    loadingFileName = "";
                }
            } else if ("com.renvafen.nasidi2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
                // Merge errors are ignored; only an error for the file being loaded is reported.
                if (!intent.getBooleanExtra("com.renvafen.nasidi2018.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFileName)) {
                    broadcastEmptyError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. Only keys
     * still in the pending set lower the counter, so a download already counted by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renvafen.nasidi2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.renvafen.nasidi2018.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String pathFile = intent.getStringExtra("com.renvafen.nasidi2018.extra.PATH");
                    // Autoplay follows the same rule as in FileDownloaderReceiver: the flag plus a
                    // PendingIntent. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.renvafen.nasidi2018.extra.AUTOPLAY", false)) {
                        PendingIntent playOnEnd = intent.getParcelableExtra("com.renvafen.nasidi2018.extra.AUTOPLAY_INTENT");
                        if (playOnEnd != null) {
                            try {
                                playOnEnd.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean stop = true;

                    // stop is true only while the key is still pending.
                    if (isPendingDownload(uri))
                        stop = true;
                    else
                        stop = false;

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // DOWNLOADED is broadcast for every SAVED result with a key, whether or not
                    // the counter changes.
                    broadcastDownloaded(uri, pathFile);
                    if (stop) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.renvafen.nasidi2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.renvafen.nasidi2018.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    // Cancelled and failed updates lower the counter only for keys that are still
                    // pending; no broadcast is sent for them.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.renvafen.nasidi2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.renvafen.nasidi2018.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save that is running: a SAVED result stamps lastSaveTime and
     * is rebroadcast. In all three cases the running mark is cleared and any queued load is
     * started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renvafen.nasidi2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
                // Only the save started last is matched; results for an earlier name are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // From this stamp on, hasUnsavedChanges is false until the next state change
                    // or load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent bintent = new Intent();
                    bintent.setAction("com.renvafen.nasidi2018.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.renvafen.nasidi2018.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bintent);
                    // Clearing the mark lets a later startSaver for the same name run again.
                    savingFileName = "";
                    // A load queued in pendingLoadName starts only after the save reports back,
                    // whether it succeeded, was cancelled or failed.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.renvafen.nasidi2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so a later saveIfChanged
                    // still sees the changes as unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.renvafen.nasidi2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save is reported without a file name, and lastSaveTime stays
                    // unchanged as well.
                    broadcastEmptyError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
}
