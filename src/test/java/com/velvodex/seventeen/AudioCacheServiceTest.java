/*
 * Drives AudioCacheService through its intents against a local HTTP server, checking the
 * broadcasts it sends and the cache state and files it reports. setUp starts a server on a free
 * loopback port that serves a short ID3-prefixed body for audio paths and an html page for .html
 * paths. It also registers a receiver that records every cache broadcast in order and obtains the
 * service through Host. Each test sends commands, waits through Host.until for a broadcast or
 * status, then asserts. tearDown destroys the service before releasing any held response and
 * stopping the server.
 */
package com.velvodex.seventeen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String PREFIX = "com.velvodex.seventeen.";
	/**
	 * Nine bytes beginning with an ID3 marker, which the tests compare byte for byte with the
	 * cached file.
	 */
	private static final byte[] AUDIO = { 'I', 'D', '3', 4, 0, 0, 1, 2, 3 };
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/** The server holds the rest of /slow.mp3 back until this is released. */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean page = path.endsWith(".html");
			byte[] body = page ? "<html></html>".getBytes("UTF-8") : AUDIO;
			exchange.getResponseHeaders().set("Content-Type",
					page ? "text/html; charset=UTF-8" : "audio/mpeg");
			// Declaring the exact length sends the body with a fixed Content-Length rather than
			// chunked.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			// Two bytes are sent and flushed first, so a /slow download is already under way when
			// the handler blocks on the latch. Other paths continue at once.
			out.write(body, 0, 2);
			out.flush();
			if (path.startsWith("/slow")) {
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			out.write(body, 2, body.length - 2);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] { "DOWNLOADED", "ERROR", "DELETED", "SAVED" }) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + event);
		}
		// Without CATEGORY_DEFAULT in the filter, broadcasts that carry that category would not
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		service = Host.service(AudioCacheService.class);
	}

	/** The static registry of cache maps outlives the test: the service detaches from it. */
	@After
	public void tearDown() {
		// Counting release down lets a handler still held on /slow.mp3 finish before the server
		// stops.
		service.onDestroy();
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Builds an explicit intent for AudioCacheService with one string extra, and callers add
	 * further extras to the returned intent.
	 */
	private Intent command(String action, String extra, String value) {
		return new Intent(PREFIX + "AudioCache.action." + action, null, context,
				AudioCacheService.class).putExtra(PREFIX + "extra." + extra, value);
	}

	/** The broadcast of the event whose extra has the value, or null. */
	private Intent received(String event, String extra, String value) {
		// Scans every broadcast received so far and returns the first match, so a later broadcast
		// with the same event and value is never returned.
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event)
					&& value.equals(intent.getStringExtra(PREFIX + "extra." + extra))) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Returns only after DOWNLOADED for this URL has arrived, so callers can read the cache state
	 * at once.
	 */
	private String download(String path) {
		String url = url(path);
		context.startService(command("DOWNLOAD", "FROM_URI", url));
		Host.until(() -> received("DOWNLOADED", "FROM_URI", url) != null);
		return url;
	}

	@Test
	public void anAudioFileIsDownloadedIntoTheCache() throws IOException {
		String url = download("/a.mp3");

		CacheItem item = service.getCacheItem(url);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		File file = new File(service.getFilePath(item.fileName));
		assertEquals(service.getCachedPath(url), file.getPath());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

		// A start for a file already there ends at once, out of the foreground.
		assertTrue(service.startDownload(url, false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());

		// OVERWRITE downloads it again into a new file, and the old one is deleted.
		context.startService(command("DOWNLOAD", "FROM_URI", url)
				.putExtra(PREFIX + "extra.OVERWRITE", true));
		// Both conditions must hold, so the assertions run only after the old file's deletion was
		// broadcast and the new download has finished.
		Host.until(() -> received("DELETED", "FROM_URI", url) != null
				&& service.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADED);
		assertFalse(file.exists());
		// The cached path is fetched again because the new download went into a new file.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
	}

	@Test
	public void anHtmlPageIsRefused() {
		String url = url("/page.html");
		context.startService(command("DOWNLOAD", "FROM_URI", url));
		// A refused page is reported through ERROR keyed by the FILE extra, not FROM_URI.
		Host.until(() -> received("ERROR", "FILE", url) != null);

		assertNotNull(received("ERROR", "FILE", url).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getCachedPath(url)).exists());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() {
		String url = url("/slow.mp3");
		context.startService(command("DOWNLOAD", "FROM_URI", url));
		// The server holds /slow.mp3 after two bytes, so the status stays DOWNLOADING until the
		// latch is released.
		Host.until(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADING);

		service.cancelDownload(url);
		Host.settle();
		// The latch is released only after the cancel has been handled, so the transfer cannot
		// finish first and the test sees the cancelled path.
		release.countDown();
		Host.until(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);

		assertFalse(service.isCached(url));
		assertFalse(new File(service.getCachedPath(url)).exists());
	}

	@Test
	public void deleteRemovesACachedFile() {
		String url = download("/b.mp3");
		File file = new File(service.getCachedPath(url));
		assertTrue(file.exists());

		context.startService(command("DELETE", "FROM_URI", url));
		Host.until(() -> received("DELETED", "FROM_URI", url) != null);

		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void savedRecordsAreLoadedBack() {
		String url = download("/c.mp3");
		CacheItem item = service.getCacheItem(url);
		context.startService(command("SAVE_CACHE", "FILENAME", "saved.dat"));
		Host.until(() -> received("SAVED", "FILENAME", "saved.dat") != null);
		// The registry entry is set to null so that the wait below ends only once LOAD_CACHE has
		// registered a map read back from saved.dat.
		AudioCacheService.registerCache("saved.dat", null);

		context.startService(command("LOAD_CACHE", "FILENAME", "saved.dat"));
		Host.until(() -> AudioCacheService.getCacheMap("saved.dat") != null);

		CacheItem loaded = AudioCacheService.getCacheMap("saved.dat").getItem(url);
		assertTrue(loaded.cached);
		// The loaded record keeps the same file name, so it points at the file downloaded before
		// saving.
		assertEquals(item.fileName, loaded.fileName);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.status);
	}

	@Test
	public void preloadMergesASectionFileIntoTheSharedOne() {
		String url = url("/d.mp3");
		File section = context.getFileStreamPath("section.dat");
		service.selectFile("section.dat");
		// Pinning while section.dat is selected records the URL there. Selecting shared.dat then
		// saves section.dat, as the SAVED broadcast confirms, and leaves the URL untracked in the
		// shared file.
		service.setPinned(url, true);
		service.selectFile("shared.dat");
		Host.until(() -> received("SAVED", "FILENAME", "section.dat") != null);
		assertFalse(service.isTracked(url));

		service.preload("section.dat");
		// Preloading consumes the section file, so the test waits for the file to disappear and
		// then expects its pinned URL in the shared map.
		Host.until(() -> !section.exists());

		assertTrue(service.isCached(url));
		assertTrue(AudioCacheService.getCacheMap("shared.dat").isCached(url));
	}
}
