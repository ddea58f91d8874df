package com.renvafen.nasidi2018;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Classifies and formats the links a web screen meets.
 */
public final class UriUtils {

	/**
	 * Scheme of links that open a screen of this app, as in andromo://Audio489319.
	 */
	public static final String INTERNAL_SCHEME = "andromo";

	private static final int MAX_DISPLAY_LENGTH = 60;

	private UriUtils() {
	}

	public static boolean isInternalLink(Uri uri) {
		return INTERNAL_SCHEME.equals(uri.getScheme());
	}

	public static boolean isWebUri(Uri uri) {
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * Shortens a long address for a toast.
	 */
	public static String formatForDisplay(String text) {
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
	}

	/**
	 * A tel: URI with the number's separators taken out.
	 */
	public static Uri toPhoneUri(Uri uri) {
		return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
	}
}
