/*
 * Tests the track-info loader and the ID3 tag tasks against a local HTTP server that serves the
 * byte arrays in files by request path and answers 404 for any other path. Both the listener and
 * the callback append what they hear to heard, and the tests wait on it through Host.until.
 * loadInfo clears heard before it starts a loader, while loadTags takes the oldest entry. The id3
 * helper builds synthetic ID3v2.2 and v2.4 tags from frame triples.
 */
package com.velvodex.seventeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Each index is the ID3 text-encoding byte that id3 writes before a frame's text, from 0
	 * through 3.
	 */
	private static final String[] CHARSETS = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Holds ShoutcastInfo objects, "code url" strings for errors, and "artist|album|year" strings
	 * or null from the tag callback.
	 */
	private final List<Object> heard = new ArrayList<Object>();
	private HttpServer server;
	private String base;

	private final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
		@Override
		public void onTrackInfo(ShoutcastInfo info) {
			heard.add(info);
		}

		@Override
		public void onError(String url, int code) {
			heard.add(code + " " + url);
		}
	};
	/**
	 * A null result is stored as a null element, so heard stops being empty and loadTags returns
	 * null.
	 */
	private final MetadataCallback callback = metadata -> heard.add(metadata == null ? null
			: metadata.artist + "|" + metadata.album + "|" + metadata.year);

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system choose a free port, and base is then built from the port the
		// server actually got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer to send no body, which is why nothing is written for
			// a 404.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private List<Object> loadInfo(String streamUrl) {
		heard.clear();
		new TrackInfoLoader(listener).execute(streamUrl);
		Host.until(() -> !heard.isEmpty());
		// Returns a copy so that later clears of heard do not change the list the test holds.
		return new ArrayList<Object>(heard);
	}

	@Test
	public void readsStreamStatistics() {
		// The loader receives the stream URL, but the page it reads is /7.html on the same host.
		// The comma inside "Band - Song, live" is kept, so everything after the sixth comma is
		// taken as the title.
		files.put("/7.html",
				"<html><body>12,1,30,100,9,64,Band - Song, live</body></html>".getBytes());
		ShoutcastInfo info = (ShoutcastInfo) loadInfo(base + "/stream").get(0);
		assertEquals(Arrays.asList(12, 1, 30, 100, 9, 64, "Band - Song, live"),
				Arrays.asList(info.currentListeners, info.status, info.peakListeners,
						info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
		assertEquals(1, heard.size());
	}

	@Test
	public void reportsStreamFailures() throws Exception {
		// A page without the comma-separated fields must produce error -3 followed by empty info.
		files.put("/7.html", "<html><body>Welcome</body></html>".getBytes());
		assertEquals(Arrays.asList("-3 " + base + "/live", ShoutcastInfo.empty()),
				loadInfo(base + "/live"));
		// Binding a port and closing it again leaves an address that refuses connections, which
		// must give -1.
		ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress());
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
		socket.close();
		assertEquals(Arrays.asList("-1 " + closed, ShoutcastInfo.empty()), loadInfo(closed));

		// Cancelled before the main thread hears the result, whenever the loader had started.
		heard.clear();
		TrackInfoLoader loader = new TrackInfoLoader(listener);
		loader.execute(base + "/live");
		loader.cancel(true);
		Host.until(() -> !heard.isEmpty());
		assertEquals(1, heard.size());
		assertTrue(((String) heard.get(0)).startsWith("-2 "));
	}

	private Object loadTags() {
		Host.until(() -> !heard.isEmpty());
		return heard.remove(0);
	}

	@Test
	public void readsId3Tags() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio364436/track_364436.mp3");
		new AssetMetadataTask(callback).execute(asset);
		assertEquals("Velvodex Players|Section 364436|2026", loadTags());

		// The album text is 77 characters, longer than any 30-byte ID3v1 field, so the v2.4 frame
		// must be read in full. Björk is sent as UTF-8 (encoding 3) and the album as UTF-16BE
		// (encoding 2).
		String album = "Long Album ".repeat(7);
		files.put("/v24.mp3", id3(4, "TPE1", 3, "Björk", "TALB", 2, album, "TDRC", 0, "2026-03-01"));
		new RemoteMetadataTask(callback).execute(base + "/v24.mp3");
		assertEquals("Björk|" + album + "|2026", loadTags());

		// 300 zero bytes hold neither an "ID3" header nor a "TAG" trailer, so the callback must
		// get null.
		files.put("/none.mp3", new byte[300]);
		new RemoteMetadataTask(callback).execute(base + "/none.mp3");
		assertNull(loadTags());

		// ID3v2.2 gives the artist; the ID3v1 tag at the end fills album and year.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.writeBytes(id3(2, "TP1", 0, "Early Riser"));
		file.writeBytes(new byte[200]);
		// Builds the 128-byte ID3v1 trailer: "TAG", a 30-byte title, a 30-byte artist, a 30-byte
		// album, and 35 bytes that start with the year. "Not This" must lose to the v2.2 artist.
		file.writeBytes(String.format("TAG%30s%-30s%-30s%-35s", "", "Not This", "Old Album", "1999")
				.getBytes("ISO-8859-1"));
		File temp = File.createTempFile("track", ".mp3");
		temp.deleteOnExit();
		Files.write(temp.toPath(), file.toByteArray());
		// Offset 0 and the file's full length make the descriptor cover the whole temp file,
		// including the trailer at the end.
		new AssetMetadataTask(callback).execute(new AssetFileDescriptor(
				ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY), 0,
				temp.length()));
		assertEquals("Early Riser|Old Album|1999", loadTags());
	}

	/** An ID3v2.2 or 2.4 tag with frames given as id, encoding number and text. */
	private static byte[] id3(int version, Object... frames) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 3) {
			int encoding = (Integer) frames[i + 1];
			byte[] text = ((String) frames[i + 2]).getBytes(CHARSETS[encoding]);
			out.writeBytes(((String) frames[i]).getBytes("ISO-8859-1"));
			if (version == 2) {
				// A v2.2 frame has a 3-character id and a plain 3-byte big-endian size, here the
				// low three bytes of int32. The size counts the encoding byte, so "Early Riser"
				// gives 12, written as 00 00 0C.
				out.writeBytes(Arrays.copyOfRange(int32(text.length + 1), 1, 4));
			} else {
				// A v2.4 frame size is syncsafe and is followed by two flag bytes.
				out.writeBytes(int32(syncsafe(text.length + 1)));
				out.writeBytes(new byte[2]);
			}
			out.write(encoding);
			out.writeBytes(text);
		}
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// The header is "ID3", the major version, revision 0 and flags 0. The size that follows
		// leaves out these 10 header bytes.
		tag.writeBytes(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 });
		tag.writeBytes(int32(syncsafe(out.size())));
		tag.writeBytes(out.toByteArray());
		return tag.toByteArray();
	}

	private static byte[] int32(int n) {
		return ByteBuffer.allocate(4).putInt(n).array();
	}

	private static int syncsafe(int n) {
		// Spreads the low 28 bits over four 7-bit groups so that every byte has its top bit clear.
		// For example, 200 (0xC8) becomes 0x48 plus 128 shifted to 0x100, which is 0x148 and is
		// written as 00 00 01 48.
		return n & 0x7f | (n & 0x3f80) << 1 | (n & 0x1fc000) << 2 | (n & 0xfe00000) << 3;
	}
}
