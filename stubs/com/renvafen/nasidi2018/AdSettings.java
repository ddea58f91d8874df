/*
 * Stand-in for the ad service's settings, which cannot run here: no ad type is set.
 */
package com.renvafen.nasidi2018;

public final class AdSettings {

	private AdSettings() {
	}

	public static final class AdConstants {
		public static int adType = 0;
	}
}
