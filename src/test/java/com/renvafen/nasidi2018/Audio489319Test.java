/*
 * Runs the shared full audio screen tests on Audio489319 under Robolectric.
 */
package com.renvafen.nasidi2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio489319Test extends FullAudioScreenTests {
	public Audio489319Test() {
		super(Audio489319.class);
	}
}
