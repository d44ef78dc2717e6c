/*
 * Holds one URL's cache record as final fields: whether the file is pinned, its file name, its
 * status and a progress value. Because the fields are final, a changed record is a new CacheItem,
 * never an edited one.
 */
package com.velvodex.seventeen;

/**
 * The cache record of one URL. A record never changes: AudioCacheMap replaces it, so a record read
 * on another thread keeps the values it had.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	/**
	 * One instance shared by every empty() call; its fields are final, so no caller can change it
	 * for another.
	 */
	private static final CacheItem EMPTY = new CacheItem(false, "", CacheStatus.NONE, 0);

	/** The file is kept in the cache (pinned). */
	public final boolean cached;
	/** The name of the file in the cache directory, "" before a download was asked for. */
	public final String fileName;
	public final CacheStatus status;
	/** The playback position AudioCacheService.updateProgress sets. */
	public final int progress;

	/**
	 * Package-private, so records are built only inside this package.
	 */
	CacheItem(boolean cached, String fileName, CacheStatus status, int progress) {
		this.cached = cached;
		this.fileName = fileName;
		this.status = status;
		this.progress = progress;
	}

	/** The record of a URL the cache does not track. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
