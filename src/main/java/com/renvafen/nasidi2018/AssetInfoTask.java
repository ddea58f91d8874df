/*
 * Reads the tags of a packaged audio file in doInBackground and hands them, or null when they
 * cannot be read, to the listener in onPostExecute.
 */
package com.renvafen.nasidi2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packaged with the app.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; its offset and length mark the asset's bytes
			// within the file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return ItemInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			// The listener still gets a call, with null.
			return null;
		} finally {
			try {
				retriever.release();
				files[0].close();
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
