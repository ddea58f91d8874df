package com.renvafen.nasidi2018;

/**
 * One entry of the download cache (AudioCacheMap): whether its file is cached, the file's name in
 * the cache directory, the entry's state and the playback progress that the screens store.
 */
public class CacheItem {

	/**
	 * The state of an entry: its download, and its playback as the screens set it.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PAUSED, PLAYING, STOPPED, STREAMING
	}

	/** True while the downloaded file counts as in the cache directory. */
	public boolean cached;

	/** Name of the file in the cache directory, "" when there is none. */
	public String fileName = "";

	public CacheState state = CacheState.NONE;

	/** Playback position stored for the track (0 after a rewind). */
	public int progress;

	/**
	 * A new entry with no file, nothing cached and state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
