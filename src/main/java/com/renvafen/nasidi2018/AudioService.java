package com.renvafen.nasidi2018;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: assets of the playlist's folder, remote files and
 * live streams. Screens bind to it (ServiceBinder) and start it with the actions of its
 * get...Action() methods; it reports every change with local broadcasts. A PLAY for a playlist it
 * does not hold sends the intent's PLAYLIST_LOAD_INTENT to that playlist's manager and plays once
 * the manager has loaded it (onPlaylistLoaded).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.renvafen.nasidi2018.audio.action.";
	private static final String EXTRA = "com.renvafen.nasidi2018.extra.";
	private static final String BROADCAST = "com.renvafen.nasidi2018.broadcast.";

	/** The running instance, for the managers' calls; the service runs in the app's process. */
	private static AudioService running;

	/** The track index to play once the playlist awaited by setResumePlayback is loaded. */
	public int startPosition;
	private boolean resumePlayback;
	private String awaitedPlaylistId;
	private PendingIntent awaitedLoadIntent;

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		running = null;
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		readPlayerType(intent);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			readPlayerType(intent);
			play(intent);
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void readPlayerType(Intent intent) {
		playerType = PlayerType.values()[intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal())];
	}

	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			startPosition = Math.max(index, 0);
			awaitedPlaylistId = playlistId;
			awaitedLoadIntent = loadIntent;
			setResumePlayback(true);
			sendAwaitedLoadIntent();
		} else if (playlist != null) {
			if (state == PlaybackState.Paused && (index == -1 || AudioItem.isSameItem(currentItem, playlist.getItem(index)))) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				playTrack(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
			}
		}
	}

	private void sendAwaitedLoadIntent() {
		try {
			awaitedLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			setResumePlayback(false);
		}
	}

	/**
	 * A playlist manager has loaded a playlist; if it is the one a PLAY waits for, it is played.
	 * Called on the manager's worker thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && service.isAwaiting(loaded)) {
					service.setResumePlayback(false);
					service.setPlaylist(loaded);
					service.playTrack(service.startPosition);
				}
			}
		});
	}

	/**
	 * A playlist manager has expanded the playlist of this template and is about to save it; if it
	 * is the one a PLAY waits for, its load is asked for again, to run after that save.
	 */
	public static void onPlaylistExpanded(final Playlist template) {
		post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && service.isAwaiting(template)) {
					service.sendAwaitedLoadIntent();
				}
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private boolean isAwaiting(Playlist p) {
		return resumePlayback && p != null && TextUtils.equals(awaitedPlaylistId, p.id);
	}

	private void playTrack(int index) {
		playlist.setCurrentIndex(index);
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			stop();
			return;
		}
		nowPlayingText = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		setState(PlaybackState.Preparing);
		try {
			player.reset();
			streaming = false;
			if (currentItem.isAsset()) {
				String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A remote file downloaded into the shared cache plays from there.
				AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
				streaming = cache == null || !cache.isCached(currentItem.uri);
				player.setDataSource(streaming ? currentItem.uri : cache.getPath(currentItem.uri));
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.TRACK_COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	private void fail(String message) {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.error_playing_track, nowPlayingText, message)));
	}

	private void stop() {
		player.reset();
		setState(PlaybackState.Stopped);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal()));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/**
	 * Whether a PLAY waiting for its playlist plays once that is loaded; false drops it.
	 */
	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track being played, paused or prepared; null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether a prepared track is playing or paused, so it has a position and duration. */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** Whether the track is played from the network. */
	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	/** In ms; -1 without a prepared track. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 without a prepared track. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}
