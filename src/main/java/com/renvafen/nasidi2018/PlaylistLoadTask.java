package com.renvafen.nasidi2018;

/**
 * Implemented by AudioCacheService; holds the listener that hears of each state change of a cache
 * entry.
 */
public interface PlaylistLoadTask {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
