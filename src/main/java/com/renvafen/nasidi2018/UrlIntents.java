package com.renvafen.nasidi2018;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Intents that open links, inside this app or in another one.
 */
public final class UrlIntents {

	private UrlIntents() {
	}

	/**
	 * Opens the screen named by the internal link's host; false when the app has no such screen.
	 */
	public static boolean openInternalLink(Context context, Uri uri) {
		if (uri.getHost() == null) {
			return false;
		}
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
		if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/**
	 * Views the URL in another app; throws ActivityNotFoundException when none can.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * An intent that writes a message to the sms or smsto address.
	 */
	public static Intent createMessagingIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, uri.getSchemeSpecificPart(), null));
	}
}
