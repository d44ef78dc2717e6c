/*
 * Answers static questions about connectivity and external storage through the ConnectivityManager
 * of a Context stored in a static field. That field must be set before the first network call, or
 * connectivity() fails.
 */
package com.velvodex.seventeen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the audio cache may do now. Its files are kept on external storage (AudioCacheMap).
 */
public final class NetworkState {

	/** The application context, handed over by AudioCacheService.onCreate. */
	static Context context;

	private NetworkState() {
	}

	public static boolean isConnected() {
		// Null when no network is active, which counts as not connected.
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** The cache files can be used only while the external storage is mounted. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads start by themselves only on a network that is not metered, as Wi-Fi. */
	public static boolean isAutoDownloadEnabled() {
		// A metered active network, such as mobile data, returns false even while connected.
		return isConnected() && !connectivity().isActiveNetworkMetered();
	}

	private static ConnectivityManager connectivity() {
		// Needs context set first; with a null context this throws NullPointerException.
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
