package com.renvafen.nasidi2018;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {

	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * How tracks are played, STREAM unless set otherwise.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
