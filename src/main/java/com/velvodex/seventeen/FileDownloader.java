/*
 * Runs one HTTP download per start intent and reports each step as a local broadcast. A single
 * worker thread runs downloads one after another, and the main thread keeps a cancel flag per
 * FROM_URI in downloads. A CANCEL intent only sets that flag; download() checks it before it
 * starts and before each read. When a download ends, its entry is removed on the main thread, and
 * the service stops itself once the map is empty.
 */
package com.velvodex.seventeen;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time on its own thread, sending
 * ACCEPT_HEADER and refusing a reply of one of the UNACCEPTABLE_MIME_TYPES. An existing file is
 * kept, and counts as downloaded, unless OVERWRITE is set. The CANCEL action stops the download of
 * its FROM_URI, queued or running. Each broadcast carries the start intent's extras back.
 */
public class FileDownloader extends Service {

	private static final String PREFIX = "com.velvodex.seventeen.";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final long PROGRESS_MILLIS = 500;

	/**
	 * A single thread, so a second download waits in the queue until the first one returns.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The cancel flag of each download not finished yet, by URI. Main thread only. */
	private final Map<String, AtomicBoolean> downloads = new HashMap<String, AtomicBoolean>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Read for both actions: a CANCEL names the download it stops by the same URI.
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// Only sets the flag. A queued download then sends CANCELLED without connecting, and a
		// running one stops at its next read.
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			if (downloads.containsKey(fromUri)) {
				downloads.get(fromUri).set(true);
			}
		} else {
			final AtomicBoolean cancelled = new AtomicBoolean();
			// Stored before the task is queued, so a CANCEL that arrives before the worker reaches
			// it still finds the flag.
			downloads.put(fromUri, cancelled);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent, cancelled);
					// The removal is posted to the main thread because downloads is touched only
					// there.
					handler.post(new Runnable() {
						@Override
						public void run() {
							downloads.remove(fromUri);
							stopIfIdle();
						}
					});
				}
			});
		}
		// Right after a start the map is not empty, so this stops the service only when a CANCEL
		// arrives with no download left.
		stopIfIdle();
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	private void stopIfIdle() {
		if (downloads.isEmpty()) {
			stopSelf();
		}
	}

	private void download(Intent request, AtomicBoolean cancelled) {
		File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
		if (cancelled.get()) {
			send(reply("CANCELLED", request));
			return;
		}
		if (file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
			send(reply("DOWNLOADED", request));
			return;
		}
		send(reply("DOWNLOADING", request));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// The parameters and case are cut off before matching, so "Audio/MPEG; charset=x" is
			// compared as "audio/mpeg".
			if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Refused " + type);
			}
			// -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS broadcast; after that, at
			// most one is sent every 500 ms.
			long shown = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// The flag is checked before each read, so a cancel stops the download after at
				// most one more 8 KB buffer.
				for (int n; !cancelled.get() && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					done += n;
					if (System.currentTimeMillis() - shown >= PROGRESS_MILLIS) {
						shown = System.currentTimeMillis();
						send(reply("PROGRESS", request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
								.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			}
			// A cancelled download deletes the partial file, so no truncated file is taken for a
			// downloaded one later.
			if (cancelled.get()) {
				file.delete();
				send(reply("CANCELLED", request));
			} else {
				send(reply("DOWNLOADED", request));
			}
		} catch (IOException e) {
			// Also reached for a non-200 code or a refused type, thrown above.
			file.delete();
			send(reply("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent reply(String event, Intent request) {
		// The action names the event, such as PREFIX + "FileDownloader.broadcast.PROGRESS".
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the start intent, so a receiver can tell which FROM_URI and
		// TO_PATH the event is about.
		return intent.putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
