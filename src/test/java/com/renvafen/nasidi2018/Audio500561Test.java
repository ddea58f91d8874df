/*
 * Checks on Audio500561 that track info for a packaged asset shows its title and description. For
 * a missing asset, the unable-to-get-track-info toast shows instead.
 */
package com.renvafen.nasidi2018;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio500561Test extends AudioScreenTests {
	public Audio500561Test() {
		super(Audio500561.class);
	}

	@Test
	public void showsAPackagedFilesTextAndFailsForAMissingOne() throws Exception {
		FileOutputStream out = app.openFileOutput("Audio500561_playlist.json", 0);
		// Row 0 names audio/tone1.wav, which the test expects to open; row 1 names audio/gone.wav,
		// which it expects to fail.
		out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + Audio500561.class.getName()
				+ "\",\"title\":\"Saved\",\"tracks\":[{\"title\":\"Tone 1\",\"description\":\"A tone\",\"uri\":\"audio/tone1.wav\",\"type\":\"ASSET\"},"
				+ "{\"title\":\"Gone\",\"description\":\"\",\"uri\":\"audio/gone.wav\",\"type\":\"ASSET\"}]}").getBytes("UTF-8"));
		out.close();
		start();
		select(0, R.string.audio_context_menu_track_info);
		// Runs the posted main-thread work so the dialog is up before reading its texts.
		ShadowLooper.idleMainLooper();
		assertEquals("Tone 1", dialogText(R.id.title_text));
		assertEquals("A tone", dialogText(R.id.description_text));

		select(1, R.string.audio_context_menu_track_info);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
