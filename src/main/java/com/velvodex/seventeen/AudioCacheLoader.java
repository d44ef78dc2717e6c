/*
 * Loads a saved cache file on the worker thread and makes its records live: handle reads the JSON
 * into a map, registers it with the cache service and names the outcome.
 */
package com.velvodex.seventeen;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.registerCache before
 * it answers LOADED; else FILE_NOT_FOUND or ERROR. FILENAME and MERGE_AND_DELETE come back.
 */
public class AudioCacheLoader extends AudioCacheWorker {

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	String handle(Intent request) {
		String filename = request.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
		try {
			// registerCache is reached only when read succeeded, so a missing or malformed file
			// never replaces the registered map.
			AudioCacheService.registerCache(filename, read(this, filename));
			return "LOADED";
		} catch (FileNotFoundException e) {
			return "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			return "ERROR";
		}
	}
}
