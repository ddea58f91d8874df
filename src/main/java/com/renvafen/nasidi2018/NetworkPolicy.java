package com.renvafen.nasidi2018;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network may be used now, from the device's connectivity.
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
}
