/*
 * Checks two things on Audio500694. A new track info dialog blinks its title and leaves it shown.
 * An asset that cannot be opened still shows the item's own title and description, with no toast.
 */
package com.renvafen.nasidi2018;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class Audio500694Test extends FullAudioScreenTests {
	public Audio500694Test() {
		super(Audio500694.class);
	}

	@Test
	public void newTrackInfoBlinksItsTitleAndEndsShown() throws Exception {
		start();
		select(0, R.string.audio_context_menu_track_info);
		ShadowLooper.idleMainLooper();
		View title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertEquals(View.VISIBLE, title.getVisibility());
		// After 500 ms the title is hidden mid-blink.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, title.getVisibility());
		// Ten seconds later the blinking has ended with the title visible.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, title.getVisibility());
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheItemsOwnText() throws Exception {
		FileOutputStream out = app.openFileOutput("Audio500694_playlist.json", 0);
		// Stores a saved playlist, stamped now, whose only track names an asset file that does not
		// exist.
		out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + Audio500694.class.getName()
				+ "\",\"title\":\"Saved\",\"tracks\":[{\"title\":\"Lost\",\"description\":\"A lost tone\","
				+ "\"uri\":\"audio/lost.wav\",\"type\":\"ASSET\"}]}").getBytes("UTF-8"));
		out.close();
		start();
		select(0, R.string.audio_context_menu_track_info);
		// Waits 30 seconds so a late failure toast would have had time to show.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals("Lost", dialogText(R.id.title_text));
		assertEquals("A lost tone", dialogText(R.id.description_text));
		assertNull("no failure reported over the result", ShadowToast.getTextOfLatestToast());
	}
}
