/*
 * Abstract tests for the audio screens that also have shuffle and repeat, sharing, ringtone and
 * alarm sounds, and download rows, built on the start, select, row and player helpers of
 * AudioScreenTests. A subclass passes in the activity class to test. Services.run lets started
 * services such as the player and FileDownloader handle their intents, so each test calls it, or a
 * helper, before checking what a service left behind. Rows 0, 1 and 2 are used as an asset tone, a
 * remote song under base, and a live stream.
 */
package com.renvafen.nasidi2018;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the audio screens that also offer shuffle and repeat, sharing, sounds and the cache's
 * row actions, on top of those of every audio screen.
 */
public abstract class FullAudioScreenTests extends AudioScreenTests {

	/**
	 * The screen is the activity class that every test in the subclass builds.
	 */
	protected FullAudioScreenTests(Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void keepsShuffleAndRepeatAcrossARestart() throws Exception {
		start();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The first click on the repeat indicator gives ONE_TRACK, and the menu option then sets
		// ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

		restart();
		// The menu is prepared again so that its check marks show the state restored after the
		// restart.
		activity.onPrepareOptionsMenu(optionsMenu());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, player().getPlaybackOrder());
	}

	@Test
	public void sharesTheNowPlayingText() throws Exception {
		savePlaylist();
		start();
		select(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing a row sends its title with its address, here "Song " followed by the song's URL.
		assertEquals(app.getString(R.string.listening_to, "Song " + base + "/song.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));

		row(0).performClick();
		// The player service handles the click here, so the menu's share then names the playing
		// track, "Tone 1", alone.
		Services.run();
		option(R.id.share);
		assertEquals(app.getString(R.string.listening_to, "Tone 1"),
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsARingtoneThroughThePermissionFlow() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without write-settings access, the flow goes through the confirm dialog and then the
		// settings screen for a result.
		canWriteSettings(false);
		start();
		select(0, R.string.audio_context_menu_ringtone);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		canWriteSettings(true);
		// Access is granted before the result comes back, so the screen goes on to ask for
		// external storage, which is granted below.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
				new int[]{PackageManager.PERMISSION_GRANTED});
		Services.run();
		InputStream sound = app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		// The sizes of the asset and of the new default ringtone's content must match.
		assertEquals(app.getAssets().open("audio/tone1.wav").available(), sound.available());
	}

	@Test
	public void setsARemoteTrackThatIsNotDownloadedAsTheAlarmSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		savePlaylist();
		start();
		select(1, R.string.audio_context_menu_alarm_sound);
		InputStream sound = app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The test expects the alarm content of a song that was never downloaded to read back as
		// 4096 zero bytes.
		assertArrayEquals(new byte[4096], sound.readAllBytes());
	}

	@Test
	public void refusesALiveStreamAsASound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		savePlaylist();
		start();
		// Row 2 is a live stream: it is refused with a toast naming the alarm sound, and no alarm
		// sound is set.
		select(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadsRemovesAndPlaysFromTheCache() throws Exception {
		savePlaylist();
		start();
		// The asset row offers no download item, so rowAction gives null.
		assertNull(rowAction(0, R.string.audio_context_menu_download));
		select(1, R.string.audio_context_menu_download);
		assertEquals("Downloaded", rowCacheState(1));
		// The shared cache map gives the downloaded file's path, which must exist until the
		// download is removed.
		String path = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE).getPath(base + "/song.mp3");
		assertTrue(new java.io.File(path).exists());

		select(1, R.string.audio_context_menu_remove_download);
		assertFalse(new java.io.File(path).exists());
		assertEquals("", rowCacheState(1));

		select(1, R.string.audio_context_menu_download_and_play);
		assertTrue(player().isPlaying());
		assertEquals("Song", player().getCurrentItem().title);
		// Download-and-play must play the cached file, not stream it.
		assertFalse("played from the cache", player().isStreaming());
	}

	@Test
	public void aDownloadLeftRunningEndsInTheCache() throws Exception {
		savePlaylist();
		start();
		// The download is picked straight from the context menu, and the screen is left before any
		// services are run by the test; after a new start, the row must still read Downloaded.
		activity.onContextItemSelected(rowAction(1, R.string.audio_context_menu_download));
		leave();
		start();
		assertEquals("Downloaded", rowCacheState(1));
	}

	@Test
	public void rowsShowACacheThatLoadsAfterThePlaylist() throws Exception {
		savePlaylist();
		start();
		select(1, R.string.audio_context_menu_download);
		leave();
		// as in a new process, where the cache file is read again
		AudioCacheService.registerCache(AudioCacheMap.SHARED_FILE, null);
		Services.reset();
		start();
		assertEquals("Downloaded", rowCacheState(1));
	}

	@Test
	public void cancelsAQueuedDownload() throws Exception {
		savePlaylist();
		start();
		activity.onContextItemSelected(rowAction(1, R.string.audio_context_menu_download));
		ShadowLooper.idleMainLooper();
		assertEquals("Queued", rowCacheState(1));
		// This takes the download's intent off the queue, so that the cancel reaches the
		// downloader first while the download still waits.
		Intent download = Services.nextStarted(FileDownloader.class);
		activity.onContextItemSelected(rowAction(1, R.string.audio_context_menu_cancel_download));
		// as the system would: the cancel reaches the downloader while the download waits in its queue
		Services.get(FileDownloader.class).onStartCommand(Services.nextStarted(FileDownloader.class), 0, 1);
		// The held download intent is started again and run after the cancel, and it must end
		// CANCELLED.
		app.startService(download);
		Services.run();
		assertEquals(CacheItem.CacheState.CANCELLED,
				AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE).getState(base + "/song.mp3"));
		assertEquals("Download cancelled", rowCacheState(1));
	}
}
