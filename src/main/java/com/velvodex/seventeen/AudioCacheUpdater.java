/*
 * Finishes a download that belongs to a cache file other than the current one. handle takes the
 * live map registered for that name, or else reads the file, applies the new path, the pin and the
 * DOWNLOADED status, and writes the whole map back.
 */
package com.velvodex.seventeen;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the file PATH downloaded for KEY in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one. The map registered under that name is
 * updated, else the file's own; then the file is written. Answers SAVED, ERROR, or CANCELLED when
 * that cache file no longer exists. The request's extras come back.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	String handle(Intent request) {
		String filename = request.getStringExtra("com.velvodex.seventeen.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.velvodex.seventeen.extra.KEY");
		try {
			AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
			if (cache == null) {
				// read throws FileNotFoundException when the file is gone, which becomes CANCELLED
				// instead of a new file being created.
				cache = read(this, filename);
			}
			// setPath may hand the key's previous file to AsyncDeleter; a map read from disk has
			// no delete listener, so that deletion goes unreported.
			cache.setPath(key, request.getStringExtra("com.velvodex.seventeen.extra.PATH"));
			cache.setPinned(key, true);
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			write(this, filename, cache);
			return "SAVED";
		} catch (FileNotFoundException e) {
			return "CANCELLED";
		} catch (IOException | JSONException e) {
			return "ERROR";
		}
	}
}
