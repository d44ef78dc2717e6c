/*
 * Declares what a bound screen may call on the audio cache. Every call is keyed by a track URL
 * except selectFile and preload, which take a cache file name, and status changes come back
 * through StatusListener.
 */
package com.velvodex.seventeen;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the screens that bind it; the keys are the tracks' URLs.
 */
public interface AudioCacheApi {

	/** Told of every status change of a record of the current cache. */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}

	CacheItem getCacheItem(String fromUri);

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setPinned(String fromUri, boolean pinned);

	boolean isTracked(String fromUri);

	boolean isCached(String fromUri);

	String getCachedPath(String fromUri);

	void updateProgress(String fromUri, int value);

	void selectFile(String filename);

	void preload(String filename);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playintent);

	boolean downloadFile(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);
}
