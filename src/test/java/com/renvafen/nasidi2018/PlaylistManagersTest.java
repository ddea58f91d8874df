/*
 * Runs the same tests against each playlist manager IntentService, one run per row of managers():
 * screen number, manager class and the name of its static playlist getter and setter. Intents go
 * out with the action prefix() + "action." + NAME and run through Services.run. A local receiver
 * collects the broadcasts sent under prefix() + "broadcast.", and status() reads the STATUS each
 * manager stores in preferences named after the prefix. The shared playlist is read and set by
 * reflection, using the slot name.
 */
package com.renvafen.nasidi2018;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the five playlist managers, run through each by intents: LOAD, EXPAND, SAVE and
 * CANCEL, with their broadcasts and the status each leaves in its preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * All managers share this prefix for extra keys, while actions and broadcasts carry the screen
	 * number.
	 */
	static final String EXTRA = "com.renvafen.nasidi2018.PlaylistManager.extra.";

	/**
	 * Each run is named by its screen number.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][]{
				{"489319", Audio489319_PlaylistManager.class, "SharedPlaylist"},
				{"500529", Audio500529_PlaylistManager.class, "Playlist"},
				{"500532", Audio500532_PlaylistManager.class, "CurrentPlaylist"},
				{"500561", Audio500561_PlaylistManager.class, "CurrentPlaylist"},
				{"500694", Audio500694_PlaylistManager.class, "CurrentPlaylist"}});
	}

	private final String screen;
	private final Class<? extends IntentService> manager;
	private final String slot;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in listen(), and cleared at the start of each run().
	 */
	private final List<Intent> received = new ArrayList<>();

	public PlaylistManagersTest(String screen, Class<? extends IntentService> manager, String slot) {
		this.screen = screen;
		this.manager = manager;
		this.slot = slot;
	}

	@Before
	public void listen() throws Exception {
		IntentFilter filter = new IntentFilter();
		// Every category on an intent must be in the filter, so broadcasts that carry the default
		// category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Each test starts with no shared playlist.
		setShared(null);
	}

	private String prefix() {
		// For screen "489319" this is "com.renvafen.nasidi2018.Audio489319.PlaylistManager.".
		return "com.renvafen.nasidi2018.Audio" + screen + ".PlaylistManager.";
	}

	private Intent intent(String action, String filename) {
		// An explicit intent to the manager class; the filename may be null, as for CANCEL.
		return new Intent(prefix() + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Starts the intents, runs them, and gives the broadcasts they sent as "ACTION STATUS". */
	private List<String> run(Intent... intents) throws Exception {
		received.clear();
		for (Intent intent : intents) {
			app.startService(intent);
		}
		Services.run();
		List<String> got = new ArrayList<>();
		for (Intent i : received) {
			// Cuts the prefix and the 10 characters of "broadcast.", so the status follows the
			// bare broadcast name; a missing STATUS prints as "null".
			got.add(i.getAction().substring(prefix().length() + 10) + " " + i.getStringExtra(EXTRA + "STATUS"));
		}
		return got;
	}

	private String status() {
		// The preferences are named by the prefix without its last dot; mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).getString("STATUS", null);
	}

	private Playlist shared() throws Exception {
		// The accessors are static, hence invoke(null); slot "Playlist" calls getPlaylist.
		return (Playlist) manager.getDeclaredMethod("get" + slot).invoke(null);
	}

	private void setShared(Playlist playlist) throws Exception {
		manager.getDeclaredMethod("set" + slot, Playlist.class).invoke(null, playlist);
	}

	private int array(String name) {
		// Finds arrays such as Audio500529_track_files; getIdentifier gives 0 when there is none.
		return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName());
	}

	private Intent expandIntent(String filename) {
		// Asks to save after expanding, so one EXPAND intent yields two broadcasts, expanded and
		// then saved.
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * A playlist with only path and owner set; the expanded playlist takes the owner class name as
	 * its id.
	 */
	private Playlist template() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio" + screen;
		builder.ownerClassName = "com.renvafen.nasidi2018.Audio" + screen;
		return builder.build();
	}

	@Test
	public void expandsTheScreensArraysAndSavesThem() throws Exception {
		assertTrue(Playlist.isExpandable(app, array("types"), array("files")));
		setShared(template());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), run(expandIntent("expanded.json")));
		assertEquals("SAVED", status());
		Playlist expanded = shared();
		assertEquals("com.renvafen.nasidi2018.Audio" + screen, expanded.id);
		assertEquals(3, expanded.size());
		// The third item must be the asset audio/tone3.wav titled "Tone 3".
		AudioItem fromM3u = expanded.getItem(2);
		assertEquals("Tone 3", fromM3u.title);
		assertEquals("audio/tone3.wav", fromM3u.uri);
		assertTrue(fromM3u.isAsset());
		assertTrue(app.getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void savesThenLoadsFreshStaleOrMissingPlaylists() throws Exception {
		Playlist saved = new Playlist.PlaylistBuilder(app).fromResources(app, array("files"), array("titles"),
				array("descriptions"), array("types")).build();
		saved.id = "saved";
		setShared(saved);
		assertEquals(Arrays.asList("PLAYLIST_SAVED null"), run(intent("SAVE", "saved.json")));
		assertEquals("SAVED", status());
		setShared(null);

		// With MAX_AGE_MILLISECS 0, the file just saved is reported FRESH.
		Intent load = intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), run(load));
		assertEquals("FRESH", status());
		assertTrue(saved.sameAs(shared()));

		FileOutputStream out = app.openFileOutput("old.json", 0);
		// A file with timestamp 0, loaded without a maximum age, is reported STALE.
		out.write("{\"timestamp\":0,\"id\":\"old\",\"tracks\":[]}".getBytes("UTF-8"));
		out.close();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD", "old.json")));
		assertEquals("STALE", status());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD", "missing.json")));
		assertEquals("NOT_FOUND", status());
		out = app.openFileOutput("broken.json", 0);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(intent("LOAD", "broken.json")));
		assertEquals("ERROR_LOADING", status());
		// None of the failed loads changes the shared playlist from the earlier fresh load.
		assertTrue(saved.sameAs(shared()));
	}

	@Test
	public void aCancelledManagerReportsItsLoadsAndExpansionsCancelled() throws Exception {
		// CANCEL goes straight to the running manager instance, before the LOAD and EXPAND that
		// follow report ERROR with CANCELLED statuses and write no file.
		Services.get(manager).onStartCommand(intent("CANCEL", null), 0, 1);
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(intent("LOAD", "any.json")));
		assertEquals("CANCELLED_LOADING", status());
		setShared(template());
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expandIntent("any.json")));
		assertEquals("CANCELLED_EXPANDING", status());
		assertFalse(app.getFileStreamPath("any.json").exists());
	}
}
