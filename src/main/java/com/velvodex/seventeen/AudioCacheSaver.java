/*
 * Persists the current in-memory records of one cache file on demand, as a foreground worker that
 * posts the worker's notification while it writes.
 */
package com.velvodex.seventeen;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and answers SAVED, or ERROR. With no
 * map registered there is nothing to save: CANCELLED. FILENAME comes back.
 */
public class AudioCacheSaver extends AudioCacheWorker {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	String handle(Intent request) {
		String filename = request.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
		// A map unregistered before the request ran gives CANCELLED and leaves the file as it was.
		if (cache == null) {
			return "CANCELLED";
		}
		try {
			write(this, filename, cache);
			return "SAVED";
		} catch (IOException | JSONException e) {
			return "ERROR";
		}
	}
}
