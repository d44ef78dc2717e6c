/*
 * Base of the cache file services. onStartCommand queues each request in waiting, first posting
 * the notification for foreground workers. onHandleIntent runs handle on IntentService's thread
 * only if the request is still queued, and onDestroy answers whatever is left. answer turns a
 * result name into the broadcast, while read and write convert between the JSON file and an
 * AudioCacheMap and are also called directly by subclasses.
 */
package com.velvodex.seventeen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the cache file services share. Each request is done on the service's own thread and
 * answered by one local broadcast, "com.velvodex.seventeen.<name>.broadcast.<result>", that
 * carries the request's extras back. A request still waiting when the service is destroyed is
 * answered CANCELLED. The cache files are JSON objects of URL to record, in the files directory.
 */
abstract class AudioCacheWorker extends IntentService {

	private final String name;
	private final boolean foreground;
	/**
	 * Requests accepted but not yet handled. Whoever removes a request answers it, so each is
	 * answered at most once, by onHandleIntent or by onDestroy.
	 */
	private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

	/** A foreground worker is started with startForegroundService. */
	AudioCacheWorker(String name, boolean foreground) {
		super(name);
		this.name = name;
		this.foreground = foreground;
	}

	/** Does a request and names its result. */
	abstract String handle(Intent request);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (foreground) {
			// A service started with startForegroundService must call startForeground promptly, so
			// this runs on the main thread before the work is queued.
			startForeground(R.id.audio_cache_notification,
					new NotificationCompat.Builder(this, "audio_cache")
							.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}
		waiting.add(intent);
		// IntentService hands the intent to onHandleIntent on its own thread and stops itself when
		// its queue is empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// A request that onDestroy already removed and answered CANCELLED is not handled again.
		if (waiting.remove(intent)) {
			answer(intent, handle(intent));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Iterates over a copy because the list may shrink under a concurrent onHandleIntent;
		// remove's result keeps a request from being answered twice.
		for (Intent intent : new ArrayList<Intent>(waiting)) {
			if (waiting.remove(intent)) {
				answer(intent, "CANCELLED");
			}
		}
	}

	private void answer(Intent request, String result) {
		// For example, AudioCacheSaver returning SAVED broadcasts
		// "com.velvodex.seventeen.AudioCacheSaver.broadcast.SAVED".
		Intent intent = new Intent("com.velvodex.seventeen." + name + ".broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers can match an answer by FILENAME or KEY.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Throws FileNotFoundException for a missing file. */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
		}
		// Decoded as UTF-8, the encoding write uses.
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap cache = new AudioCacheMap(null);
		for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
			String url = urls.next();
			JSONObject item = json.getJSONObject(url);
			// Each record must have all four keys, else the getter throws JSONException and the
			// whole read fails.
			cache.items.put(url, new CacheItem(item.getBoolean("cached"), item.getString("fileName"),
					CacheItem.CacheStatus.valueOf(item.getString("status")), item.getInt("progress")));
		}
		return cache;
	}

	static void write(Context context, String filename, AudioCacheMap cache)
			throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
			CacheItem item = entry.getValue();
			// The status is stored by enum name and read back with valueOf, so renaming a
			// CacheStatus constant makes older files fail to load.
			json.put(entry.getKey(), new JSONObject().put("cached", item.cached)
					.put("fileName", item.fileName).put("status", item.status.name())
					.put("progress", item.progress));
		}
		// MODE_PRIVATE replaces the file's contents. The JSON is built completely before the file
		// is opened, so a JSONException leaves the old file untouched.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
