package com.renvafen.nasidi2018;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the app, a remote file, a live stream, or (before
 * expansion) a playlist file that expands into tracks.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of entry of the AudioNNN_track_types arrays, written there in lower case.
	 */
	public enum TrackType {
		/** A file under the app's assets, its uri relative to the playlist's folder. */
		ASSET,
		/** A remote file, played from its URL and cacheable. */
		FILE,
		/** A live stream: no fixed length, not cacheable. */
		STREAM,
		/** An M3U playlist (asset or URL) that expansion turns into its tracks. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType of(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public String composer;
	public String genre;
	public TrackType trackType;

	public AudioItem(String title, String description, String uri, TrackType trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	/**
	 * An item that stands for no track, so its fields can be read without a null check.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * Whether the uri is a network location worth sharing.
	 */
	public boolean isRemote() {
		return trackType == TrackType.FILE || trackType == TrackType.STREAM;
	}

	public boolean isDownloadable() {
		return trackType == TrackType.FILE;
	}

	/**
	 * Whether both are the same track by location.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri);
	}

	/**
	 * Whether both are the same entry: same location and title (both null counts as the same).
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameTrack(b) && TextUtils.equals(a.title, b.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[]{title, description, uri, artist, album, year, composer, genre, trackType.name()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] f = in.createStringArray();
			AudioItem item = new AudioItem(f[0], f[1], f[2], TrackType.valueOf(f[8]));
			item.artist = f[3];
			item.album = f[4];
			item.year = f[5];
			item.composer = f[6];
			item.genre = f[7];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
