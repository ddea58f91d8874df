/*
 * Reads the artist, album and year tags of an audio file on a background thread and passes them to
 * the listener on the main thread, or null when the file could not be read; doInBackground opens
 * the source, readTags pulls the tags, and onPostExecute delivers the result.
 */
package com.renvafen.nasidi2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web or on the device.
 */
public class ItemInfoTask extends TrackInfoLoader<String, TrackInfo> {

	private final TrackInfoListener listener;

	public ItemInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * A tag the file lacks comes back as null in its field.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only http and https locations use the overload that takes request headers, here
			// none; anything else goes in as a path.
			if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
