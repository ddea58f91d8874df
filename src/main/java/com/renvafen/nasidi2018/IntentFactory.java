package com.renvafen.nasidi2018;

import android.net.Uri;

/**
 * Prepares the data of the intents a web screen starts.
 */
public final class IntentFactory {

	private IntentFactory() {
	}

	/**
	 * The link as the intent's data; the request code names the kind of app it goes to.
	 */
	public static Uri prepare(Uri uri, int requestCode) {
		return uri;
	}

	/**
	 * The link as another app receives it.
	 */
	public static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
