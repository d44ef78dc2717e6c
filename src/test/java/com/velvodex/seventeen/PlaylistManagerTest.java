/*
 * Runs the playlist managers' intent actions one at a time through Robolectric's IntentService
 * controller and checks what they broadcast. A receiver registered before each test records every
 * local broadcast of the three managers, in order. Helpers build action names and extras under the
 * shared prefixes, and idle the main looper after each handled intent so that broadcasts are in
 * the list before assertions read its last entry. Audio364436_PlaylistManager keeps its current
 * playlist in static state, so each test starts by clearing it.
 */
package com.velvodex.seventeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = "com.velvodex.seventeen.";
	/**
	 * Extra keys are this prefix plus a name; for example, EXTRA + "FILENAME" gives
	 * com.velvodex.seventeen.PlaylistManager.extra.FILENAME.
	 */
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
	/**
	 * Internal-storage file that expandAndSave writes and the load tests read back.
	 */
	private static final String FILE = "Audio364436_playlist.json";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// Three sections times five events gives the receiver fifteen actions.
		for (String section : new String[] { "Audio364436", "Audio364441", "Audio364448" }) {
			for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
					"PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
				filter.addAction(PREFIX + section + ".PlaylistManager.broadcast." + event);
			}
		}
		// With the default category in the filter, broadcasts that carry it still match;
		// broadcasts with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The playlist is static and outlives a test, so it is reset here to keep earlier expands
		// from leaking in.
		Audio364436_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Runs onHandleIntent synchronously on the test thread for an explicit intent with a file name
	 * and a maximum age, then idles the looper so posted broadcasts arrive before the caller
	 * asserts.
	 */
	private IntentServiceController<? extends IntentService> handle(
			Class<? extends IntentService> manager, String action, String filename, long maxAge) {
		Intent intent = new Intent(action, null, context, manager)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		IntentServiceController<? extends IntentService> controller =
				Robolectric.buildIntentService(manager, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private String action(String section, String name) {
		return PREFIX + section + ".PlaylistManager.action." + name;
	}

	private Intent last(String event) {
		// Only the latest broadcast is checked; when the event differs, the assert message shows
		// the actual action.
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		assertTrue(intent.getAction(), intent.getAction().endsWith(".broadcast." + event));
		return intent;
	}

	private void expandAndSave() {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		template.name = "Audio364436/playlist_831026_702461_364436";
		// The expand starts from a template playlist already set as current, then fills it from
		// the four resource arrays.
		Audio364436_PlaylistManager.setCurrentPlaylist(template.build());
		Intent intent = new Intent(action("Audio364436", "EXPAND"), null, context,
				Audio364436_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio364436_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio364436_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio364436_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio364436_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		Robolectric.buildIntentService(Audio364436_PlaylistManager.class, intent).create()
				.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void expandSavesThePlaylistAndLoadReadsItBack() {
		expandAndSave();

		// Exactly two broadcasts: the expand, then the save that SAVE_AFTER_EXPANDING asks for.
		assertEquals(2, broadcasts.size());
		assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
		assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		Playlist expanded = Audio364436_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Audio364436", expanded.folder);
		assertTrue(expanded.getItem(2).type.isLiveStream());
		assertEquals(PlaylistStatus.SAVED, Audio364436_PlaylistManager.getStatus(
				(android.content.ContextWrapper) context));

		// Clearing the current playlist makes the load below read the file rather than reuse the
		// expanded object.
		Audio364436_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio364436_PlaylistManager.class, action("Audio364436", "LOAD"), FILE,
				DateUtils.DAY_IN_MILLIS);

		// The loaded playlist must carry the expanded playlist's id, which shows that the saved
		// file round-trips.
		assertEquals(expanded.id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(Audio364436_PlaylistManager.getCurrentPlaylist().matches(expanded));
	}

	@Test
	public void loadReportsAMissingOrStaleFile() throws Exception {
		// Nothing has been written yet in this test, so the load reports NOT_FOUND.
		handle(Audio364436_PlaylistManager.class, action("Audio364436", "LOAD"), FILE,
				DateUtils.DAY_IN_MILLIS);
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		expandAndSave();
		// The file becomes at least 5 ms old, which exceeds the 1 ms maximum age below, so the
		// load reports STALE.
		Thread.sleep(5);
		handle(Audio364436_PlaylistManager.class, action("Audio364436", "LOAD"), FILE, 1);
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveOrExpandWithoutAPlaylistIsAnError() {
		// listen() left no current playlist, so SAVE and EXPAND have nothing to work on and each
		// ends in its own error status.
		handle(Audio364436_PlaylistManager.class, action("Audio364436", "SAVE"), FILE, 0);
		assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

		handle(Audio364436_PlaylistManager.class, action("Audio364436", "EXPAND"), FILE, 0);
		assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsALoad() {
		expandAndSave();
		Intent cancel = new Intent(action("Audio364436", "CANCEL"), null, context,
				Audio364436_PlaylistManager.class);
		// The service is created but no intent is handled yet, so CANCEL arrives through
		// onStartCommand before any work.
		Audio364436_PlaylistManager manager = Robolectric
				.buildIntentService(Audio364436_PlaylistManager.class, cancel).create().get();
		manager.onStartCommand(cancel, 0, 1);

		// LOAD is handled directly on this thread after the cancel; the test expects it to stop
		// with CANCELLED_LOADING.
		manager.onHandleIntent(new Intent(action("Audio364436", "LOAD"))
				.putExtra(EXTRA + "FILENAME", FILE));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends IntentService> manager(String section) throws Exception {
		// The class name is built from the section; for example, "Audio364441" gives
		// com.velvodex.seventeen.Audio364441_PlaylistManager.
		return (Class<? extends IntentService>) Class.forName(PREFIX + section + "_PlaylistManager");
	}

	@Test
	public void cancelStopsAnExpandWithOneCancelError() throws Exception {
		// One empty playlist is set as current in both managers, so each expand has a parent to
		// work from.
		Playlist parent = new Playlist.PlaylistExpander(context).build();
		Audio364441_PlaylistManager.setCurrentPlaylist(parent);
		Audio364448_PlaylistManager.setCurrentPlaylist(parent);
		for (String section : new String[] { "Audio364441", "Audio364448" }) {
			Intent expand = new Intent(action(section, "EXPAND"), null, context, manager(section));
			IntentServiceController<? extends IntentService> controller =
					Robolectric.buildIntentService(manager(section), expand).create();
			// CANCEL reaches the service before its EXPAND is handled; earlier broadcasts are
			// cleared so that the count below covers only this expand.
			controller.get().onStartCommand(new Intent(action(section, "CANCEL")), 0, 1);
			broadcasts.clear();

			controller.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();

			// Exactly one broadcast: the cancel error, and no PLAYLIST_EXPANDED after it.
			assertEquals(section, 1, broadcasts.size());
			assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void aFileThatIsNotAPlaylistEndsInErrorLoading() throws Exception {
		for (String section : new String[] { "Audio364441", "Audio364448" }) {
			// Writes plain text under the name the section's manager loads from, in private mode.
			try (FileOutputStream out = context.openFileOutput(section + "_playlist.json", 0)) {
				out.write("not a playlist".getBytes("UTF-8"));
			}

			handle(manager(section), action(section, "LOAD"), section + "_playlist.json", 0);

			// Text that is not a playlist must end in ERROR_LOADING, not NOT_FOUND.
			assertEquals(section, "ERROR_LOADING",
					last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		}
	}
}
