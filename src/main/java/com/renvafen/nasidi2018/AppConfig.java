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

	/**
	 * The app has one theme.
	 */
	private static final int THEME_INDEX = 0;

	private AppConfig() {
	}

	public static int getTrackingId(Context context) {
		return TRACKING_ID;
	}

	public static int getThemeIndex(Context context) {
		return THEME_INDEX;
	}

	/**
	 * The app's name as the user sees it under the given theme.
	 */
	public static String getAppName(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}
}
