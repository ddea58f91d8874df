package com.renvafen.nasidi2018;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: a CacheItem for each track URI (the key), whose files lie in one directory of
 * the app's files. The setters create a missing entry, and setState tells the status listener.
 * AudioCacheSaver and AudioCacheLoader keep a map in an app file as one JSON object that maps each
 * key to {"fileName", "cached", "state", "progress"}.
 */
public class AudioCacheMap {

	public interface RemovalListener {
		void onRemoved(String key, String filename, boolean success);
	}

	/** The cache file that the audio screens select, and its registered map the one they share. */
	public static final String SHARED_FILE = "audio_cache.dat";

	/** A shared empty map that stands for none. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public RemovalListener removalListener;
	public PlaylistLoadTask.StatusListener statusListener;

	/** Touched by the service and by the saver and updater threads. */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(RemovalListener removalListener) {
		this.removalListener = removalListener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			items.put(key, item = new CacheItem());
		}
		return item;
	}

	public boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * The entry of the key, or an empty one when there is none.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.CacheState state) {
		item(key).state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	public void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	public String getDirectory() {
		return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * The full path of the key's file, or "" when the entry has no file name.
	 */
	public String getPath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * A file name of the key's own: the hash of the key, then the last segment of its path, so a
	 * download of the same key again writes the same file.
	 */
	public String createFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		return Integer.toHexString(key.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
	}

	/**
	 * Takes in the other map's entries. Where both hold a key, the other's entry wins unless only
	 * this map's entry has its file cached.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			if (mine == null || !mine.cached || entry.getValue().cached) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the map to the app's file of that name.
	 */
	public synchronized void write(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("cached", item.cached)
					.put("state", item.state.name()).put("progress", item.progress));
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map from the app's file of that name; a FileNotFoundException tells that there is none.
	 */
	public static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = map.item(key);
			item.fileName = entry.optString("fileName");
			item.cached = entry.optBoolean("cached");
			item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
			item.progress = entry.optInt("progress");
		}
		return map;
	}
}
