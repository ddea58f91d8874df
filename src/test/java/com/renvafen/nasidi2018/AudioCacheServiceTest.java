package com.renvafen.nasidi2018;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix for extra keys, used both for the extras the tests send and for the extras they read
	 * back from broadcasts.
	 */
	private static final String EXTRA = "com.renvafen.nasidi2018.extra.";
	/**
	 * The expected body for every served file; downloaded files are compared with it byte for
	 * byte.
	 */
	private static final byte[] AUDIO = new byte[20000];

	static {
		// The fixed seed gives the same bytes on every run, so a failing comparison can be
		// reproduced.
		new Random(1).nextBytes(AUDIO);
	}

	private Application app;
	/**
	 * Filled by the receiver registered in `start`, in the order the broadcasts arrive; it is
	 * never cleared within a test, so `last` has to take the newest match.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Counted down on the server thread once a slow file's first 100 bytes have been flushed,
	 * telling the test that a download is under way.
	 */
	private final CountDownLatch firstSent = new CountDownLatch(1);
	/**
	 * Counted down by the test after it has sent the cancel; only then does the server write the
	 * rest of the slow body.
	 */
	private final CountDownLatch cancelled = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's handler thread writes these and the test thread reads them;
	 * `requests` counts every request, so a cache hit can be shown to cause no new one.
	 */
	private volatile int requests;
	private volatile String accept;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Runs each AsyncTask inline on the thread that executes it, so background work started by
		// a command has finished by the time the command returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		// The port is read only after binding, so `base` holds the real port chosen.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Reset before each test, so a test does not see service instances or queued intents left
		// by an earlier one.
		Services.reset();
		IntentFilter filter = new IntentFilter();
		// The cache's broadcasts may carry the default category, and a filter matches an intent
		// only if it lists every category the intent has.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
			filter.addAction("com.renvafen.nasidi2018.AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		// A delay of 0 closes the server at once, even if an exchange is still open.
		server.stop(0);
	}

	/**
	 * Handles every path. A path ending in `.html` is labelled as text/html, and any other as
	 * audio/mpeg. `/missing…` gets a 404 with length -1, which means no body. Everything else gets
	 * a 200 with all 20000 bytes.
	 */
	private void serve(HttpExchange exchange) throws java.io.IOException {
		requests++;
		accept = exchange.getRequestHeaders().getFirst("Accept");
		String path = exchange.getRequestURI().getPath();
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		if (path.startsWith("/missing")) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, AUDIO.length);
			OutputStream body = exchange.getResponseBody();
			// a slow file stops after its first bytes until the test has cancelled it
			int first = path.startsWith("/slow") ? 100 : 0;
			body.write(AUDIO, 0, first);
			body.flush();
			if (first > 0) {
				firstSent.countDown();
				// Blocks this server thread for up to 10 s until the test has cancelled.
				await(cancelled);
			}
			// Sends what is left: 19900 bytes for a slow file, or all 20000 for any other.
			body.write(AUDIO, first, AUDIO.length - first);
		}
		exchange.close();
	}

	/**
	 * Fails with an assertion if the latch does not open within 10 s; an interrupt is rethrown as
	 * an AssertionError so the test fails rather than going on.
	 */
	private static void await(CountDownLatch latch) {
		try {
			assertTrue(latch.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the service with an explicit component, an action under the cache's prefix and one
	 * string extra, then lets Services run. It returns the same cache it was given, so a test can
	 * fetch the service and send a command in one expression.
	 */
	private AudioCacheService send(AudioCacheService cache, String action, String extra, String value) throws Exception {
		app.startService(new Intent("com.renvafen.nasidi2018.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + extra, value));
		Services.run();
		return cache;
	}

	/**
	 * Returns the newest broadcast whose action ends in "." plus the given name, or null if none
	 * arrived. The dot keeps one name from matching another name that merely ends with the same
	 * letters.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("." + action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadLandsInTheCacheAndAgainAnswersAlreadyInCache() throws Exception {
		AudioCacheService cache = send(Services.get(AudioCacheService.class), "DOWNLOAD", "FROM_URI", base + "/a/track.mp3");
		String path = cache.getCachedPath(base + "/a/track.mp3");
		// The file must land directly inside the `audio_cache` folder under the app's files
		// directory.
		assertEquals(new File(app.getFilesDir(), "audio_cache"), new File(path).getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(base + "/a/track.mp3"));
		assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// The download must ask for any audio type in its Accept header.
		assertEquals("audio/*", accept);

		// The second request for the same URL is answered from the cache: the server still counts
		// only 1 request.
		send(cache, "DOWNLOAD", "FROM_URI", base + "/a/track.mp3");
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, requests);
	}

	@Test
	public void htmlPageAndMissingFileEndInError() throws Exception {
		AudioCacheService cache = Services.get(AudioCacheService.class);
		// Two ways to fail: a 200 answer labelled as HTML, and a 404. Neither may leave a file
		// behind.
		for (String url : new String[] {base + "/error.html", base + "/missing.mp3"}) {
			send(cache, "DOWNLOAD", "FROM_URI", url);
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
			assertFalse(cache.isCached(url));
			assertFalse(new File(cache.getCachedPath(url)).exists());
			assertEquals(url, last("ERROR").getStringExtra(EXTRA + "FILE"));
		}
		// The last ERROR broadcast belongs to `/missing.mp3`, so its message must mention the 404.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(null, last("DOWNLOADED"));
	}

	@Test
	public void downloadWithAutoplaySendsTheIntentOnceTheFileIsIn() throws Exception {
		// The autoplay target is a broadcast `PendingIntent` with action "play", which Robolectric
		// records when it is sent.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent("com.renvafen.nasidi2018.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", base + "/b.mp3").putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		Services.run();
		assertTrue(Services.get(AudioCacheService.class).isCached(base + "/b.mp3"));
		// Exactly one "play" broadcast: the autoplay intent is sent once, after the file is
		// cached.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "play".equals(i.getAction())).count());
	}

	@Test
	public void cancelDuringADownloadEndsItCancelled() throws Exception {
		AudioCacheService cache = Services.get(AudioCacheService.class);
		String url = base + "/slow.mp3";
		// `downloadFile` reports true when it has started a download.
		assertTrue(cache.downloadFile(url));
		FileDownloader downloader = Services.get(FileDownloader.class);
		// The download intent that the cache queued for FileDownloader; the test runs it itself on
		// `worker`.
		Intent request = Services.nextStarted(FileDownloader.class);
		// the system runs an IntentService's work on its own thread, and hands a cancel over at once
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		// Waiting here makes sure the cancel arrives while the body is only 100 bytes in.
		await(firstSent);
		cache.cancelDownload(url);
		// The cancel intent queued by `cancelDownload` is handed straight to `onStartCommand` on
		// the test thread, with start id 2, while the worker is still blocked on the server.
		downloader.onStartCommand(Services.nextStarted(FileDownloader.class), 0, 2);
		// Releases the server to send the remaining bytes; the worker is then joined for up to 10
		// s before the cache's follow-up work is run.
		cancelled.countDown();
		worker.join(10000);
		Services.run();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getCachedPath(url)).exists());
	}

	@Test
	public void requestsThatStartNoDownloadLetTheNextDownloadEndTheForegroundAndSave() throws Exception {
		AudioCacheService cache = Services.get(AudioCacheService.class);
		cache.selectCache(AudioCacheMap.SHARED_FILE);
		send(cache, "DOWNLOAD", "FROM_URI", base + "/h.mp3");
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// A null active network stands for no connection, so `downloadFile` must refuse, returning
		// false and queuing no FileDownloader intent.
		shadowOf(network).setActiveNetworkInfo(null);
		assertFalse(cache.downloadFile(base + "/i.mp3"));
		assertEquals(null, Services.nextStarted(FileDownloader.class));
		shadowOf(network).setActiveNetworkInfo(connected);
		// With the network back, a repeat download of h is answered from the cache and starts
		// nothing.
		send(cache, "DOWNLOAD", "FROM_URI", base + "/h.mp3");
		assertEquals(base + "/h.mp3", last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));

		// Neither the refused request nor the cache hit started a download, so the download of j
		// must still end the foreground state and write the shared cache file, which is read back
		// from disk here.
		send(cache, "DOWNLOAD", "FROM_URI", base + "/j.mp3");
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertTrue(AudioCacheMap.read(app, AudioCacheMap.SHARED_FILE).isCached(base + "/j.mp3"));
	}

	@Test
	public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
		AudioCacheService cache = Services.get(AudioCacheService.class);
		// `Services.run()` follows each `selectCache` so the switch has been handled before the
		// next step.
		cache.selectCache("first.dat");
		Services.run();
		// The download is only queued here; it completes during the `Services.run()` after the
		// switch to second.dat.
		cache.downloadFile(base + "/g.mp3");
		cache.selectCache("second.dat");
		Services.run();
		assertEquals(base + "/g.mp3", last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The finished download is not in the current cache's records, but it is saved in the file
		// of the cache that was current when it began.
		assertFalse(cache.isTracked(base + "/g.mp3"));
		assertTrue(AudioCacheMap.read(app, "first.dat").isCached(base + "/g.mp3"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		AudioCacheService cache = send(Services.get(AudioCacheService.class), "DOWNLOAD", "FROM_URI", base + "/c.mp3");
		String path = cache.getCachedPath(base + "/c.mp3");
		send(cache, "DELETE", "FROM_URI", base + "/c.mp3");
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(base + "/c.mp3"));
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

		// a delete that ends after the service has ended
		send(cache, "DOWNLOAD", "FROM_URI", base + "/d.mp3");
		path = cache.getCachedPath(base + "/d.mp3");
		List<Runnable> tasks = new ArrayList<>();
		// From here on, AsyncTasks are collected instead of run, so the delete's background work
		// is still pending when the service is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		send(cache, "DELETE", "FROM_URI", base + "/d.mp3");
		cache.onDestroy();
		// The delete's task runs only after `onDestroy`, and idling the main looper then delivers
		// its result; a DELETED broadcast must still go out.
		tasks.get(0).run();
		ShadowLooper.idleMainLooper();
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	/** The cache of a new service instance, as after a restart of the app. */
	private AudioCacheService restart(AudioCacheService cache, String filename) {
		cache.onDestroy();
		// The fresh instance below is built directly through Robolectric, not obtained from
		// Services.
		AudioCacheService.registerCache(filename, null);
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@Test
	public void savedCacheLoadsIntoANewInstance() throws Exception {
		AudioCacheService cache = send(Services.get(AudioCacheService.class), "DOWNLOAD", "FROM_URI", base + "/d.mp3");
		String path = cache.getCachedPath(base + "/d.mp3");
		send(cache, "SAVE_CACHE", "FILENAME", "saved.dat");
		// `getFileStreamPath` resolves the name inside the app's files directory, where SAVE_CACHE
		// is expected to write.
		assertTrue(app.getFileStreamPath("saved.dat").exists());

		AudioCacheService later = restart(cache, "saved.dat");
		later.selectCache("saved.dat");
		Services.run();
		assertTrue(later.isCached(base + "/d.mp3"));
		// The reloaded entry points at the same file path as before the restart.
		assertEquals(path, later.getCachedPath(base + "/d.mp3"));
	}

	@Test
	public void mergeAndDeleteFileTakesInTheOlderFile() throws Exception {
		AudioCacheService cache = send(Services.get(AudioCacheService.class), "DOWNLOAD", "FROM_URI", base + "/e.mp3");
		send(cache, "SAVE_CACHE", "FILENAME", "older.dat");
		AudioCacheService later = restart(cache, "older.dat");
		later.selectCache("current.dat");
		// f is downloaded into current.dat, so after the merge the current cache holds entries
		// from both files.
		later.downloadFile(base + "/f.mp3");

		later.mergeAndDeleteFile("older.dat");
		Services.run();
		assertTrue(later.isCached(base + "/e.mp3"));
		assertTrue(later.isCached(base + "/f.mp3"));
		assertFalse(app.getFileStreamPath("older.dat").exists());
		// The merge must keep current.dat's map as the service's own instance and drop any map
		// registered for older.dat, whose file is deleted.
		assertSame(later.cacheMap, AudioCacheService.getCacheMap("current.dat"));
		assertEquals(null, AudioCacheService.getCacheMap("older.dat"));
	}

	@Test
	public void bindingHandsTheServiceOver() {
		final IBinder[] bound = new IBinder[1];
		// `BIND_AUTO_CREATE` creates the service if needed; the connection callback is delivered
		// only when the main looper is idled below.
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		ShadowLooper.idleMainLooper();
		// The binder carries a reference to the very instance that Services hands out.
		assertSame(Services.get(AudioCacheService.class), ((ServiceBinder<?>) bound[0]).serviceRef.get());
	}
}
