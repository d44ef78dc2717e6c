/*
 * Holds the in-memory records of one cache file and every change to them. Each setter copies the
 * old record, or the empty one for an unknown URL, into a new CacheItem with one field changed, so
 * readers get a whole record at a time. setPath also hands a replaced file to AsyncDeleter and
 * reports the outcome to deleteListener, while setStatus reports real changes to statusListener.
 * Records hold bare file names, which are resolved against getDirectory() on every read.
 */
package com.velvodex.seventeen;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file: URL to CacheItem. The files themselves are kept in
 * getDirectory(), and a record names its file inside it. The screens read and change records on
 * their own threads, so a change replaces a record under the map's lock.
 */
public class AudioCacheMap {

	/** Told when the map has deleted a file it no longer uses. */
	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * Built with no delete listener, so a file it replaces is deleted without anyone being told.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The records, which AudioCacheWorker reads and writes as JSON. */
	final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Both listeners are public, set after construction and checked for null before each call.
	 */
	public DeleteListener deleteListener;
	public AudioCacheApi.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The cache directory, on external storage. */
	public static String getDirectory() {
		// Resolved anew on each call, so NetworkState.context must be set before any path is built
		// or read.
		return new File(NetworkState.context.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
	}

	public boolean isTracked(String fromUri) {
		return items.containsKey(fromUri);
	}

	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URL reads as CacheItem.empty(), so callers get a record even for a URL the
		// map does not track.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	public boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	/** The absolute path of the URL's file, "" if it has none. */
	public String getPath(String fromUri) {
		String fileName = getItem(fromUri).fileName;
		// An empty file name means no file; a record naming "x_song.mp3" gives
		// <getDirectory()>/x_song.mp3.
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
	}

	/** A new path for the URL's file: its own name after a prefix no other path has. */
	public String createPath(String fromUri) {
		// Keeps only the last path segment and turns every character other than letters, digits,
		// underscore, dot and hyphen into "_", so ".../My Song.mp3" gives "My_Song.mp3".
		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		// The prefix is the URL's hash in hex followed by the current time in base 36, so a path
		// created in a later millisecond gets another name.
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode())
				+ Long.toString(System.currentTimeMillis(), 36) + "_" + name).getAbsolutePath();
	}

	/** Records the URL's file; a file it had before is deleted. */
	public synchronized void setPath(final String fromUri, String path) {
		// Read before the put, because afterwards getPath returns the new path.
		final String oldPath = getPath(fromUri);
		CacheItem item = getItem(fromUri);
		items.put(fromUri, new CacheItem(item.cached, new File(path).getName(), item.status, item.progress));
		// Only a file that exists under a different path is deleted; setting the same path again
		// keeps the file.
		if (oldPath.length() > 0 && !oldPath.equals(getPath(fromUri)) && new File(oldPath).exists()) {
			// The callback forwards the outcome to whatever deleteListener is set when the
			// deletion completes, not when it was requested.
			new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					if (deleteListener != null) {
						deleteListener.onDeleted(fromUri, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	public synchronized void setPinned(String fromUri, boolean pinned) {
		CacheItem item = getItem(fromUri);
		items.put(fromUri, new CacheItem(pinned, item.fileName, item.status, item.progress));
	}

	public synchronized void setProgress(String fromUri, int progress) {
		CacheItem item = getItem(fromUri);
		items.put(fromUri, new CacheItem(item.cached, item.fileName, item.status, progress));
	}

	public synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
		CacheItem item = getItem(fromUri);
		items.put(fromUri, new CacheItem(item.cached, item.fileName, status, item.progress));
		// Listeners hear only real changes: setting the status a record already has stays silent.
		// For an untracked URL the old status is the empty record's.
		if (status != item.status && statusListener != null) {
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	/** Takes in the other map's records; where both have one, the other map's wins. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Records are shared by reference with the other map; this map's setters replace records
		// rather than change them.
		items.putAll(other.items);
	}
}
