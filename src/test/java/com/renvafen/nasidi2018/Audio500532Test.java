/*
 * Checks on Audio500532 that track info for an asset whose file is missing still shows the item's
 * own title and description. Even after a long wait, no toast appears.
 */
package com.renvafen.nasidi2018;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class Audio500532Test extends FullAudioScreenTests {
	public Audio500532Test() {
		super(Audio500532.class);
	}

	@Override
	protected boolean showsTrackArt() {
		return false;
	}

	@Test
	public void anAssetThatWillNotOpenShowsTheItemsOwnTextAndNoLateFailure() throws Exception {
		// Stores a saved playlist, stamped now, with one asset track whose file does not exist;
		// start() then loads it.
		FileOutputStream out = app.openFileOutput("Audio500532_playlist.json", 0);
		out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + Audio500532.class.getName()
				+ "\",\"title\":\"Saved\",\"tracks\":[{\"title\":\"Gone\",\"description\":\"No file\","
				+ "\"uri\":\"audio/gone.wav\",\"type\":\"ASSET\"}]}").getBytes("UTF-8"));
		out.close();
		start();
		select(0, R.string.audio_context_menu_track_info);
		// Advances the main looper 30 seconds so any pending timeout would have fired before the
		// checks.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals("Gone", dialogText(R.id.title_text));
		assertEquals("No file", dialogText(R.id.description_text));
		assertNull("the dialog-3 timeout is cancelled once dialog 2 shows", ShadowToast.getLatestToast());
	}
}
