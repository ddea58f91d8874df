package com.renvafen.nasidi2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in a cache that is not the current one,
 * the map registered under AUDIO_CACHE_FILENAME or else the one in that app file, and writes that
 * file. It reports SAVED, CANCELLED (a name is missing) or ERROR, carrying the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) back.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.renvafen.nasidi2018.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Started as a foreground service, it must show its notification at once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "CANCELLED";
		if ("com.renvafen.nasidi2018.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& filename != null && filename.length() > 0 && key != null && path != null) {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.read(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				map.setFileName(key, new File(path).getName());
				map.setCached(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.renvafen.nasidi2018.AudioCacheUpdater.broadcast." + result).putExtras(intent));
	}
}
