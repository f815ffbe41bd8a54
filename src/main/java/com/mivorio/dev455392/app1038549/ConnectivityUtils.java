/*
 * Answers whether a network is connected, whether that network is Wi-Fi, and whether external
 * storage is writable. Each call reads the current system state again.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static network and storage checks; the context is the application's.
 */
final class ConnectivityUtils {

	private ConnectivityUtils() {
	}

	/** A connected network, so downloads can run now. */
	static boolean isAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static boolean isExternalStorageWritable() {
		// Only a read-write mount returns true; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static NetworkInfo getActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both give null, which the checks
		// above treat as offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
