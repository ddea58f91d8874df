/*
 * Checks on Audio500529 that once row 1's track is downloaded its menu offers remove download.
 * After the cached file is deleted behind the cache's back, the next player state change puts
 * download back in its place.
 */
package com.renvafen.nasidi2018;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class Audio500529Test extends FullAudioScreenTests {
	public Audio500529Test() {
		super(Audio500529.class);
	}

	@Test
	public void theCacheSyncKeepsADownloadUntilItsFileIsGone() throws Exception {
		savePlaylist();
		start();
		select(1, R.string.audio_context_menu_download);
		// each change of the player's state syncs the cache with the files
		row(0).performClick();
		Services.run();
		assertNotNull(rowAction(1, R.string.audio_context_menu_remove_download));

		// Removes the file on disk without telling the cache map.
		new File(AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE).getPath(base + "/song.mp3")).delete();
		click(R.id.pause);
		assertNull(rowAction(1, R.string.audio_context_menu_remove_download));
		assertNotNull(rowAction(1, R.string.audio_context_menu_download));
	}
}
