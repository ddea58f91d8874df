/*
 * Stand-in for the ad service, which cannot run here: it loads no ads.
 */
package com.renvafen.nasidi2018;

public final class AdLoader {

	private AdLoader() {
	}

	public static void load() {
	}

	public static void reset() {
	}
}
