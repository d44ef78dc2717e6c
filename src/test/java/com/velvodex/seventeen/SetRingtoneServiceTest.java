/*
 * Starts SetRingtoneService with a remote item served by a local HTTP server, then checks the
 * broadcast it ends with and what it leaves in MediaStore and the default-ringtone settings. set()
 * clears earlier results, starts the service, lets Host.until settle until the first broadcast
 * arrives, and returns its action. Only /tone.mp3 has a handler, so the server answers other names
 * such as missing.mp3 with 404, and the service gets a failed download.
 */
package com.velvodex.seventeen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "com.velvodex.seventeen.SetRingtoneService.";
	/**
	 * Body served for /tone.mp3; the copied file must equal it byte for byte.
	 */
	private static final byte[] TRACK = { 'I', 'D', '3', 4 };
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<String>();
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.start();
		// As on a device, the public directories lie on external storage, where MediaStore
		// puts them.
		ShadowEnvironment.setExternalStoragePublicDirectory(
				Environment.getExternalStorageDirectory().toPath());
		// The receiver hears both the success and the error action, so set() returns whichever
		// comes first.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String set(String file, int type) {
		results.clear();
		// The URL uses the port the system picked when the server was created.
		AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/"
				+ file, "Tone", "", AudioItem.Type.REMOTE);
		context.startService(new Intent(context, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "")
				.putExtra(PREFIX + "RINGTONE_TYPE", type));
		// The service works off the test thread, so set() settles until a broadcast arrives and
		// returns only the first.
		Host.until(() -> !results.isEmpty());
		return results.get(0);
	}

	@Test
	public void copiesTrackAndMakesItTheDefaultOfEachType() throws IOException {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		// For each type, the default URI must point at a MediaStore row whose file lies in that
		// type's public directory and holds TRACK. For example, at i = 1 (notification),
		// IS_NOTIFICATION is 1 while IS_RINGTONE and IS_ALARM are 0.
		for (int i = 0; i < 3; i++) {
			assertEquals(PREFIX + "RINGTONE_SET", set("tone.mp3", types[i]));
			try (Cursor row = context.getContentResolver().query(RingtoneManager
					.getActualDefaultRingtoneUri(context, types[i]), null, null, null, null)) {
				assertTrue(row.moveToFirst());
				File file = new File(
						row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				assertEquals(Environment.getExternalStoragePublicDirectory(dirs[i]),
						file.getParentFile());
				assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
				for (int j = 0; j < 3; j++) {
					assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
				}
			}
		}
	}

	@Test
	public void unreadableTrackGivesError() {
		assertEquals(PREFIX + "ERROR", set("missing.mp3", RingtoneManager.TYPE_ALARM));
		// A failed copy must leave the default alarm unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_ALARM));
	}
}
