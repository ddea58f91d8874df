package com.renvafen.nasidi2018;

import java.util.Locale;

/**
 * Formats a playback time for the player's time texts.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * m:ss, or h:mm:ss from an hour on; for example 83000 ms gives "1:23". A negative time gives "0:00".
	 */
	public static String format(int milliSeconds) {
		int seconds = Math.max(milliSeconds, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
