/*
 * Drives the audio service with started intents, as the screens do, and checks the local
 * broadcasts it sends in response. Each broadcast is recorded as its action name followed by its
 * known extras, so a whole command can be compared with one list. The service is bound once in
 * `bindAndListen`, and every track is reported as 1 s long, so idling the main looper for 1000 ms
 * ends a track. The playlist is built from the Audio489319 resource arrays, whose tracks are Tone
 * 1 to Tone 3 at indices 0 to 2.
 */
package com.renvafen.nasidi2018;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The audio service driven by intents, as the screens drive it: playback of a playlist's tracks,
 * the controls, repeat and shuffle, and a PLAY whose playlist its manager has to load first.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String ACTION = "com.renvafen.nasidi2018.audio.action.";
	private static final String EXTRA = "com.renvafen.nasidi2018.extra.";
	/**
	 * The playlist id of the Audio489319 screen, which the PLAY-with-load test passes as
	 * PLAYLIST_ID.
	 */
	private static final String SCREEN = "com.renvafen.nasidi2018.Audio489319";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAndListen() throws Exception {
		// The host's part: the device knows each track as a second long.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.renvafen.nasidi2018.broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the 34-character prefix "com.renvafen.nasidi2018.broadcast.", then
				// appends any known extras in a fixed order, giving entries like "STATE_CHANGED
				// Playing".
				String action = intent.getAction().substring(34);
				for (String extra : new String[]{"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
					if (intent.hasExtra(EXTRA + extra)) {
						action += " " + intent.getExtras().get(EXTRA + extra);
					}
				}
				received.add(action);
			}
		}, filter);
		// Binding with the START action creates the service; idling the main looper then delivers
		// `onServiceConnected`, which sets `service`.
		app.bindService(new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		ShadowLooper.idleMainLooper();
		playlist = new Playlist.PlaylistExpander(app, SCREEN, null).addTracks(
				app.getResources().getStringArray(R.array.Audio489319_track_files),
				app.getResources().getStringArray(R.array.Audio489319_track_titles),
				app.getResources().getStringArray(R.array.Audio489319_track_descriptions),
				app.getResources().getStringArray(R.array.Audio489319_track_types)).build();
	}

	/**
	 * Clears what was received first, so the returned list holds only the broadcasts caused by
	 * this command. A negative index sends no TRACK_INDEX extra at all.
	 */
	private List<String> send(String action, int trackIndex) throws Exception {
		received.clear();
		Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		app.startService(trackIndex < 0 ? intent : intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex));
		Services.run();
		return received;
	}

	/**
	 * Advancing 1000 ms of main-looper time plays the current 1 s track to its end.
	 */
	private List<String> trackEnds() {
		received.clear();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		return received;
	}

	/**
	 * The broadcasts for a track starting, in the order they must arrive.
	 */
	private List<String> playing(String title) {
		return Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + title, "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
	}

	@Test
	public void playsPausesResumesSeeksAndStops() throws Exception {
		service.setPlaylist(playlist);
		assertEquals(playing("Tone 3"), send("PLAY", 2));
		assertEquals("audio/tone3.wav", service.getCurrentItem().uri);
		assertEquals("Tone 3", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());

		// PAUSE sends only the state change, and a PLAY for the same index resumes without
		// restarting the track.
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), send("PAUSE", -1));
		assertTrue(service.isPaused());
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), send("PLAY", 2));
		received.clear();
		// Called on the service directly; the position broadcast arrives once the main looper is
		// idled.
		service.seekTo(400);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("POSITION_CHANGED 400"), received);
		assertEquals(400, service.getCurrentPosition());

		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send("STOP", -1));
		// After STOP, the position reads -1.
		assertEquals(-1, service.getCurrentPosition());

		// A playlist of one stream track; starting it must send the same broadcasts as a file and
		// mark the service as streaming.
		service.setPlaylist(new Playlist.PlaylistExpander(app, "radio", null).addTracks(new String[]{"http://127.0.0.1:9/live"},
				new String[]{"Radio"}, new String[]{""}, new String[]{"stream"}).build());
		assertEquals(playing("Radio"), send("PLAY", 0));
		assertTrue(service.isStreaming());
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() throws Exception {
		service.setPlaylist(playlist);
		// With ALL_TRACKS, NEXT from index 2 wraps to Tone 1, PREVIOUS from index 0 wraps to Tone
		// 3, and Tone 3 ending moves on to Tone 1.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		assertEquals(playing("Tone 1"), send("NEXT", -1));
		assertEquals(playing("Tone 3"), send("PREVIOUS", -1));
		assertEquals(playing("Tone 1"), trackEnds());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, a track ending replays it, but NEXT still moves on to Tone 2.
		assertEquals(playing("Tone 1"), trackEnds());
		assertEquals(playing("Tone 2"), send("NEXT", -1));

		// With OFF, NEXT from Tone 2 reaches Tone 3. A further NEXT at the last track sends
		// nothing, and when that track ends the service stops.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("NEXT", -1);
		assertEquals(Arrays.asList(), send("NEXT", -1));
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), trackEnds());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// For each of 30 reshuffles, the two tracks after index 0 are recorded as a pair. The set
		// must end up holding exactly the orders 1,2 and 2,1: every order plays the other two
		// tracks, and both orders occur.
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		Set<List<Integer>> orders = new HashSet<>();
		for (int i = 0; i < 30; i++) {
			playlist.shuffle();
			send("PLAY", 0);
			send("NEXT", -1);
			int second = playlist.getCurrentIndex();
			trackEnds();
			orders.add(Arrays.asList(second, playlist.getCurrentIndex()));
		}
		assertEquals(new HashSet<>(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(2, 1))), orders);
	}

	@Test
	public void playOfAnUnloadedPlaylistLoadsItThroughItsManagerFirst() throws Exception {
		// PLAY carries the playlist's id and a PendingIntent that has the manager load the saved
		// file, for the case where the service does not hold that playlist.
		Intent load = Audio489319_PlaylistManager.createLoadIntent(app, "Audio489319_playlist.json");
		Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", SCREEN)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// The playlist is saved under the name the load intent reads, so the load succeeds.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio489319_playlist.json");

		app.startService(play);
		Services.run();
		assertTrue(service.isPlaying());
		assertTrue(service.getPlaylist().matches(playlist));
		assertEquals("Tone 2", service.getNowPlayingText());

		// With no saved playlist the load fails; once an expansion has saved one, the PLAY goes on.
		service.setPlaylist(null);
		send("STOP", -1);
		app.deleteFile("Audio489319_playlist.json");
		app.startService(play);
		Services.run();
		assertTrue(service.isStopped());
		// An EXPAND that saves its result; once it has run, the waiting PLAY goes on and plays
		// index 1, "Tone 2".
		app.startService(new Intent(Audio489319_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio489319_PlaylistManager.class)
				.putExtra(PlaylistManagersTest.EXTRA + "FILES_RES_ID", R.array.Audio489319_track_files)
				.putExtra(PlaylistManagersTest.EXTRA + "TITLES_RES_ID", R.array.Audio489319_track_titles)
				.putExtra(PlaylistManagersTest.EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio489319_track_descriptions)
				.putExtra(PlaylistManagersTest.EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio489319_track_types)
				.putExtra(PlaylistManagersTest.EXTRA + "FILENAME", "Audio489319_playlist.json")
				.putExtra(PlaylistManagersTest.EXTRA + "SAVE_AFTER_EXPANDING", true));
		Services.run();
		assertTrue(service.isPlaying());
		assertEquals("Tone 2", service.getNowPlayingText());
	}
}
