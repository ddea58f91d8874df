/*
 * Shared tests for the audio screens: each subclass passes its activity class, and every test here
 * runs against that screen. A local HTTP server serves a fixed status page at `/7.html` and 4096
 * zero bytes as audio/mpeg at any other path. Every track is reported as 90 s long, and AsyncTasks
 * run inline unless a test changes that. The helpers drive the activity's lifecycle, force the
 * list to lay out, open options and context menus, and read dialogs. Each helper that acts on the
 * screen calls `Services.run()` afterwards, so services have handled the action before anything is
 * asserted.
 */
package com.renvafen.nasidi2018;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of an audio screen, each run from the screen's launcher start as the app joins it, with
 * its services run by Services and remote tracks served from 127.0.0.1. Each screen's test names
 * its activity.
 */
public abstract class AudioScreenTests {

	/**
	 * The page served for the stream's status. `showsAStreamsMetadata` expects the title text to
	 * end with the last field, and the listeners line to be formatted with 3 and 2.
	 */
	private static final String STREAM_STATUS = "<html><body>3,1,7,50,2,128,Band - Live Song</body></html>";

	private final Class<? extends Activity> screen;
	/**
	 * The simple class name; it builds the playlist file name and the name of the title string
	 * resource.
	 */
	private final String name;
	protected final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Per-test replaceable; the failing-status test swaps in a page without the expected fields.
	 */
	private String statusPage = STREAM_STATUS;
	protected String base;
	protected ActivityController<? extends Activity> controller;
	protected Activity activity;

	protected AudioScreenTests(Class<? extends Activity> screen) {
		this.screen = screen;
		this.name = screen.getSimpleName();
	}

	@Before
	public void serve() throws Exception {
		Services.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The host's part: the device knows every track as 90 seconds long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		// Only this exact path gets the status page.
		boolean status = exchange.getRequestURI().getPath().equals("/7.html");
		byte[] body = status ? statusPage.getBytes("UTF-8") : new byte[4096];
		exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		// Closing the response body stream ends the exchange.
		out.close();
	}

	/**
	 * A playlist of the screen saved in its manager's format: an asset, a remote file, a live stream.
	 */
	protected void savePlaylist() throws Exception {
		// The titles and descriptions here are the ones the metadata tests later expect in the
		// dialogs; row 2 is the stream.
		String tracks = "[{\"title\":\"Tone 1\",\"description\":\"A tone\",\"uri\":\"audio/tone1.wav\",\"type\":\"ASSET\"},"
				+ "{\"title\":\"Song\",\"description\":\"A song\",\"uri\":\"" + base + "/song.mp3\",\"type\":\"FILE\"},"
				+ "{\"title\":\"Radio\",\"description\":\"Live radio\",\"uri\":\"" + base + "/live\",\"type\":\"STREAM\"}]";
		// Mode 0 is private mode, which overwrites any file the screen saved earlier under the
		// same name.
		FileOutputStream out = app.openFileOutput(name + "_playlist.json", 0);
		// The id is the activity's full class name, and the timestamp is the current time.
		out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + screen.getName()
				+ "\",\"title\":\"Saved\",\"tracks\":" + tracks + "}").getBytes("UTF-8"));
		out.close();
	}

	protected void start() throws Exception {
		// `setup()` takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		Services.run();
	}

	protected void leave() throws Exception {
		// Lifecycle calls in the order the system makes them; `Services.run()` then lets the
		// services react to the screen going away.
		controller.pause().stop().destroy();
		Services.run();
	}

	protected void restart() throws Exception {
		leave();
		start();
	}

	protected RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/**
	 * The row, scrolled into the list as it lays it out now.
	 */
	protected View row(int position) {
		RecyclerView list = list();
		// `scrollToPosition` only requests a scroll. Measuring and laying out at the list's
		// current size makes it bind the row now; otherwise `findViewHolderForAdapterPosition`
		// could return null.
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	protected String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	protected String rowCacheState(int position) {
		return ((TextView) row(position).findViewById(R.id.row_cache_state)).getText().toString();
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		Services.run();
	}

	protected Menu optionsMenu() {
		return shadowOf(activity).getOptionsMenu();
	}

	protected void option(int id) throws Exception {
		// Calls the activity's handler directly with the item from the shadow's options menu,
		// instead of clicking a view.
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		Services.run();
	}

	/**
	 * The row's context menu as a long press opens it.
	 */
	protected Menu rowMenu(int position) {
		// `createContextMenu` fills the builder the same way a long press on the row would.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Finds an item by comparing its title with the string resource; returns null when no item
	 * matches, and `select` turns that into a failure named after the label.
	 */
	protected MenuItem rowAction(int position, int label) {
		Menu menu = rowMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(app.getString(label))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	protected void select(int position, int label) throws Exception {
		MenuItem item = rowAction(position, label);
		assertNotNull(app.getString(label), item);
		activity.onContextItemSelected(item);
		Services.run();
	}

	/**
	 * Whether the user lets the app change system settings.
	 */
	protected void canWriteSettings(boolean allowed) {
		// MODE_ERRORED stands for the user refusing, and MODE_ALLOWED for granting.
		shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	protected AudioService player() {
		return Services.get(AudioService.class);
	}

	protected String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as "", so asserting "" covers both an empty field and a hidden one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/**
	 * Whether the screen's code shows the track art in its track-info dialog.
	 */
	protected boolean showsTrackArt() {
		// True unless a subclass overrides it, which lets a screen without track art skip that
		// check.
		return true;
	}

	@Test
	public void opensAndListsItsPlaylistAndRefreshExpandsIt() throws Exception {
		// Built here instead of through `start()` so the title is checked before `Services.run()`
		// handles the playlist work.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		// The expected title comes from the string resource named after the screen.
		assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
				activity.getTitle().toString());
		Services.run();
		// no saved playlist: the arrays are expanded, the M3U entry into its track, and saved
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone 3", rowTitle(2));
		assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());

		leave();
		// The playlist is saved while the screen is gone, so the next start loads it and row 2
		// becomes the stream "Radio".
		savePlaylist();
		start();
		assertEquals("Radio", rowTitle(2));

		// Refresh expands the resource arrays again, replacing the saved playlist, and the
		// progress action view must be collapsed once it is done.
		option(R.id.refresh);
		assertEquals("Tone 3", rowTitle(2));
		assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void refreshShowsProgressWhileTheManagerWorks() throws Exception {
		start();
		// No `Services.run()` yet, so the refresh is still in progress and the progress view must
		// be shown.
		activity.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
		assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		Services.run();
		assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void playsATappedRowAndFollowsTheControls() throws Exception {
		start();
		// Row 1 is "Tone 2" in the playlist expanded from the resource arrays.
		row(1).performClick();
		Services.run();
		assertTrue(player().isPlaying());
		assertEquals("Tone 2", text(R.id.track_title));
		assertEquals("1:30", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// Half a second of main-looper time must change the current time's visibility.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue("the time blinks while paused", before != time.getVisibility());

		click(R.id.play);
		assertTrue(player().isPlaying());
		click(R.id.next);
		assertEquals("Tone 3", player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone 2", player().getCurrentItem().title);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true; 61000 ms must seek the player and be
		// shown as "1:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(61000, player().getCurrentPosition());
		assertEquals("1:01", text(R.id.time_current));

		click(R.id.pause);
		row(0).performClick();
		Services.run();
		assertEquals("a row tapped while paused plays", "Tone 1", player().getCurrentItem().title);
		assertTrue(player().isPlaying());

		option(R.id.stop);
		assertTrue(player().isStopped());
	}

	/**
	 * Row 1 plays and Next goes on to row 2, on a screen that has just loaded its playlist again.
	 */
	private void assertKeepsPlayingRowOne() throws Exception {
		assertEquals("Tone 2", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(player().isPlaying());
		assertEquals("Tone 2", player().getCurrentItem().title);
		// The playing row is marked as activated.
		assertTrue(row(1).isActivated());
		click(R.id.next);
		assertEquals("Tone 3", text(R.id.track_title));
		assertEquals("Tone 3", player().getCurrentItem().title);
		assertTrue(row(2).isActivated());
	}

	@Test
	public void aRestartedScreenKeepsThePlayingTrack() throws Exception {
		start();
		row(1).performClick();
		Services.run();
		restart();
		assertKeepsPlayingRowOne();
	}

	@Test
	public void refreshKeepsThePlayingTrack() throws Exception {
		start();
		row(1).performClick();
		Services.run();
		option(R.id.refresh);
		assertKeepsPlayingRowOne();
	}

	@Test
	public void showsAStreamsMetadata() throws Exception {
		savePlaylist();
		start();
		// Row 2 is the stream, so track info reads the server's status page.
		select(2, R.string.audio_context_menu_track_info);
		ShadowLooper.idleMainLooper();
		assertTrue(dialogText(R.id.title_text).endsWith("Band - Live Song"));
		assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
		assertEquals("Live radio", dialogText(R.id.description_text));
	}

	@Test
	public void showsAFilesTags() throws Exception {
		savePlaylist();
		// The metadata is registered for the same URI as the FILE track, so the retriever returns
		// these tags for that track; the album is left unset.
		DataSource song = DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		start();
		select(1, R.string.audio_context_menu_track_info);
		ShadowLooper.idleMainLooper();
		assertEquals("Song", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		assertEquals("2018", dialogText(R.id.year_text));
		assertEquals("", dialogText(R.id.album_text));
		if (showsTrackArt()) {
			assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.track_art).getVisibility());
		}
	}

	@Test
	public void aScreenRestoredWhileItReadsAPackagedTracksTagsOpens() throws Exception {
		start();
		// A do-nothing executor drops every task, so reading the packaged track's tags never
		// finishes and the progress dialog stays open while the state is saved.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		activity.onContextItemSelected(rowAction(0, R.string.audio_context_menu_track_info));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// the open progress dialog and a track-info dialog closed before it, kept with the state
		// as the device keeps them (the host here does not)
		Bundle dialogs = new Bundle();
		// The saved-dialogs bundle is built by hand under the keys Activity uses to restore its
		// managed dialogs.
		dialogs.putIntArray("android:savedDialogIds", new int[]{2, 3});
		dialogs.putBundle("android:dialog_2", new Bundle());
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		// Inline execution is back on before the restore, so tasks started by the restored screen
		// do run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		leave();
		// The new activity is set up with the saved bundle, as the system does when it recreates a
		// screen.
		controller = Robolectric.buildActivity(screen).setup(state);
		activity = controller.get();
		Services.run();
		assertEquals("Tone 1", rowTitle(0));
		if (screen != Audio500561.class) { // which drops a fetch that the system brings back
			assertEquals("Tone 1", dialogText(R.id.title_text));
		}
	}

	@Test
	public void aFailedStatusPageToastsThenFallsBackToTheItemsText() throws Exception {
		statusPage = "<html><body>Not found</body></html>";
		savePlaylist();
		start();
		select(2, R.string.audio_context_menu_track_info);
		// Idles the main looper through 30 s of clock time, so delayed work queued by the failed
		// request can run before the toast is checked.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// A second request must fall back to the item's own title and description, with no status
		// text shown.
		select(2, R.string.audio_context_menu_track_info);
		ShadowLooper.idleMainLooper();
		assertEquals("Radio", dialogText(R.id.title_text));
		assertEquals("Live radio", dialogText(R.id.description_text));
		assertEquals("", dialogText(R.id.shoutcast_text));
	}
}
