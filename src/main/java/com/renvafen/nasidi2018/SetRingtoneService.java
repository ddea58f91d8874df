/*
 * Sets a track as the device's ringtone, notification or alarm sound. It opens the track first,
 * then inserts a media store audio entry whose folder and IS_* flags follow the requested type. It
 * copies the bytes into that entry and makes it the default for the type. Whatever happens, it
 * ends by sending a local broadcast named PREFIX + "RINGTONE_SET" or PREFIX + "ERROR".
 */
package com.renvafen.nasidi2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies the track (an asset, a remote
 * file's cached copy, or the remote file itself) through the media store into the matching folder
 * of the external storage and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Namespaces both the intent extras and the broadcast actions.
	 */
	private static final String PREFIX = "com.renvafen.nasidi2018.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra, the track becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			// opened first, so a track that cannot be read leaves no media store entry
			InputStream source = open(item, folder);
			String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			ContentValues values = new ContentValues();
			// Characters other than word characters, space, dot and hyphen become underscores:
			// title "Tone: 1?" with "wav" gives "Tone_ 1_.wav".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME,
					(TextUtils.isEmpty(item.title) ? "sound" : item.title.replaceAll("[^\\w .-]", "_")) + "." + extension);
			// Any type other than ringtone or notification goes to the alarms folder, e.g.
			// TYPE_NOTIFICATION gives "Notifications/".
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, (type == RingtoneManager.TYPE_RINGTONE
					? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION
					? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS) + "/");
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound == null) {
				source.close();
				throw new IOException("The media store did not take " + item.uri);
			}
			// copy closes both streams, including on failure.
			copy(source, getContentResolver().openOutputStream(sound));
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * An asset is read from the APK, under folder when one is given; a remote track is read from
	 * its cached file if the shared cache has it, and otherwise fetched.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
		if (cache == null || !cache.isCached(item.uri)) {
			return WebFetcher.open(item.uri);
		}
		return new FileInputStream(cache.getPath(item.uri));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
