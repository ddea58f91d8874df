package com.renvafen.nasidi2018;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the network (from the device's connectivity) and the cache's storage may be used now.
 */
public final class NetworkPolicy {

	private NetworkPolicy() {
	}

	/**
	 * True when the device has a connected network. The callers pass no context, so the
	 * application's own is used.
	 */
	public static boolean isAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) ActivityThread.currentApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * True when the storage that holds the cache, the app's files, can be written.
	 */
	public static boolean isStorageAvailable() {
		File files = ActivityThread.currentApplication().getFilesDir();
		return files != null && files.canWrite();
	}
}
