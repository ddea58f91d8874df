package com.renvafen.nasidi2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the app's file FILENAME and registers it with AudioCacheService under that
 * name. It reports LOADED, FILE_NOT_FOUND, CANCELLED (no file name) or ERROR, passing FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.renvafen.nasidi2018.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "CANCELLED";
		if (filename != null && filename.length() > 0) {
			try {
				AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException | JSONException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renvafen.nasidi2018.AudioCacheLoader.broadcast." + result)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}
}
