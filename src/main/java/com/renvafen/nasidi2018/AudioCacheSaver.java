package com.renvafen.nasidi2018;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name,
 * and reports SAVED, CANCELLED (no map is registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started as a foreground service, it must show its notification at once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		showForegroundNotification(this);
	}

	/**
	 * The notification of a cache service started in the foreground (this one and AudioCacheUpdater).
	 */
	static void showForegroundNotification(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.renvafen.nasidi2018.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renvafen.nasidi2018.AudioCacheSaver.broadcast." + result)
				.putExtra("com.renvafen.nasidi2018.extra.FILENAME", filename));
	}
}
