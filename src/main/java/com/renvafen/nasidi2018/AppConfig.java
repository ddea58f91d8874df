package com.renvafen.nasidi2018;

import android.content.Context;

/**
 * Build-time configuration of the app.
 */
public final class AppConfig {

	/**
	 * No analytics tracker is configured in this build.
	 */
	private static final int TRACKING_ID = 0;

	private AppConfig() {
	}

	public static int getTrackingId(Context context) {
		return TRACKING_ID;
	}
}
