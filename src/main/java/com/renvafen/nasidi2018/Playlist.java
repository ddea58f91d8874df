package com.renvafen.nasidi2018;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Scanner;

/**
 * An ordered list of tracks with a current track and repeat and shuffle modes, shared by a
 * screen, its playlist manager and the audio service. Its builder makes one from a screen's
 * resource arrays, its expander does so expanding the playlist entries into their tracks, and its
 * loader keeps one as a JSON file in the app's files.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	/**
	 * Why the playlist moves on: the user asked for the next track, or the current one ended.
	 */
	public enum PlaylistAdvanceReason { MANUAL, TRACK_COMPLETED }

	/**
	 * How a screen's playlist comes about; the screens make theirs AUTOMATIC.
	 */
	public enum PlaylistLoadMode { AUTOMATIC }

	private static final Random random = new Random();

	public String id;
	public String title;
	/** The asset folder that ASSET uris are relative to; none: relative to the assets. */
	public String folder;
	public String description;
	public String artwork;
	public String author;
	public String category;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** The shuffled play order, item indices; made by shuffle(). */
	private int[] order;
	private int currentIndex = -1;

	/**
	 * Whether a screen's arrays hold a playlist entry, so its playlist comes from expansion.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens before they compare the service's playlist with theirs; the
	 * comparisons need nothing prepared.
	 */
	public static void prepareComparison() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameItem(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. Past the last one it wraps under ALL_TRACKS and
	 * stays otherwise; a track that ended is repeated under ONE_TRACK.
	 *
	 * @return whether there is a next track to play
	 */
	public boolean advance(PlaylistAdvanceReason reason) {
		if (reason == PlaylistAdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		return step(1);
	}

	/**
	 * Moves to the previous track in play order; before the first one it wraps under
	 * ALL_TRACKS and stays otherwise.
	 */
	public boolean previous() {
		return step(-1);
	}

	private boolean step(int direction) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		boolean shuffled = playbackOrder == PlaybackOrder.SHUFFLE;
		int position = currentIndex == -1 ? (direction > 0 ? -1 : size)
				: shuffled ? positionOf(order(), currentIndex) : currentIndex;
		position += direction;
		if (position < 0 || position >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = (position + size) % size;
		}
		currentIndex = shuffled ? order()[position] : position;
		return true;
	}

	private int[] order() {
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws a new shuffled play order that starts with the current track.
	 */
	public void shuffle() {
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		int position = positionOf(order, currentIndex);
		if (position > 0) {
			order[position] = order[0];
			order[0] = currentIndex;
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Whether both are the same playlist, by id; their tracks may differ.
	 */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * Whether the other is the same playlist with the same tracks in the same order, at the same
	 * current track.
	 */
	public boolean sameAs(Object other) {
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (!matches(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.isSameItem(items.get(i), playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a screen's playlist from its resource arrays, entries as they are.
	 */
	public static class PlaylistBuilder {
		/** The playlist's asset folder. */
		public String path;
		/** The class of the screen that owns the playlist: the playlist's id. */
		public String ownerClassName;
		public PlaylistLoadMode loadMode;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final Playlist playlist = new Playlist();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.of(types[i])));
			}
			return this;
		}

		public Playlist build() {
			playlist.id = ownerClassName;
			playlist.folder = path;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Makes a playlist from resource arrays, replacing each PLAYLIST entry by the tracks of its
	 * M3U file: an asset (path relative to the assets) or a URL. Lines are track locations,
	 * relative to the M3U's own; "#EXTINF:seconds,title" names the next one, and -1 seconds
	 * makes it a live stream.
	 */
	public static class PlaylistExpander {
		public String description;
		public String artwork;
		public String author;
		public String category;
		private final Context context;
		private final String id;
		private final String title;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context, String id, String title) {
			this.context = context;
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * @return the expanded playlist; null when a playlist entry could not be read
		 */
		public Playlist build() {
			running = true;
			try {
				Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.title = title;
				playlist.description = description;
				playlist.artwork = artwork;
				playlist.author = author;
				playlist.category = category;
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem entry = new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.of(types[i]));
					if (entry.trackType == AudioItem.TrackType.PLAYLIST) {
						expand(entry, playlist.items);
					} else {
						playlist.items.add(entry);
					}
				}
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				running = false;
				done = true;
			}
		}

		private void expand(AudioItem entry, List<AudioItem> items) throws IOException {
			boolean remote = entry.uri.contains("://");
			InputStream in = remote ? new URL(entry.uri).openStream() : context.getAssets().open(entry.uri);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				String name = null;
				boolean stream = false;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						name = line.substring(line.indexOf(',') + 1);
						stream = line.startsWith("#EXTINF:-");
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = line.contains("://") ? line : remote ? new URL(new URL(entry.uri), line).toString()
								: entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1) + line;
						AudioItem.TrackType type = !uri.contains("://") ? AudioItem.TrackType.ASSET
								: stream ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
						items.add(new AudioItem(name != null ? name : line, entry.description, uri, type));
						name = null;
						stream = false;
					}
				}
			} finally {
				reader.close();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Saves a playlist to, or reads one from, a JSON file in the app's files:
	 * {"timestamp": saved at (ms), "id", "title", "folder", "description", "artwork", "author",
	 * "category", "tracks": [{"title", "description", "uri", "type": a TrackType name}]}.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to cancel. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the opened file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A file that holds no playlist
		 * leaves the loader failed.
		 */
		public void open(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			InputStream in = context.openFileInput(filename);
			try {
				json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				timestamp = json.getLong("timestamp");
				finish(LoaderState.DONE);
			} catch (JSONException | NoSuchElementException e) {
				finish(LoaderState.FAILED);
			} finally {
				in.close();
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			try {
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.artwork = json.optString("artwork", null);
				p.author = json.optString("author", null);
				p.category = json.optString("category", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					p.items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
							track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type"))));
				}
				return p;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().putOpt("title", item.title).putOpt("description", item.description)
							.put("uri", item.uri).put("type", item.trackType.name()));
				}
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
						.putOpt("id", playlist.id).putOpt("title", playlist.title).putOpt("folder", playlist.folder)
						.putOpt("description", playlist.description).putOpt("artwork", playlist.artwork)
						.putOpt("author", playlist.author).putOpt("category", playlist.category).put("tracks", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		private void finish(LoaderState end) {
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
