/*
 * Drives each of five section screens through Robolectric as a user would, checking playback,
 * playlists, sharing, track info, caching and ringtone setting. setUp routes audio and cache
 * service binds to Host's instances. It also starts a local HTTP server that serves the section's
 * tagged asset for every path except /7.html, which returns a statistics page or a plain one, and
 * it records ringtone-service broadcasts. Tests open the screen, wait for three rows, then click
 * or pick menu entries, calling Host.settle() after each so started services and looper work run
 * before the asserts.
 */
package com.velvodex.seventeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every job of a section screen, through the screen as Android starts it, for each section. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionScreenTest {

	private static final String PREFIX = "com.velvodex.seventeen.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The name pattern makes each parameterized run show its section string.
		return Arrays.asList(new Object[][] {
				{ "Audio364436", Audio364436.class },
				{ "Audio364441", Audio364441.class },
				{ "Audio364443", Audio364443.class },
				{ "Audio364448", Audio364448.class },
				{ "Audio364450", Audio364450.class },
		});
	}

	private final String section;
	private final Class<? extends Activity> screenClass;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Actions of ringtone-service broadcasts, in arrival order, across all rounds of a test.
	 */
	private final List<String> ringtoneResults = new ArrayList<String>();
	private HttpServer server;
	private String base;
	/**
	 * Read on the server's thread to choose the /7.html reply; volatile so that a change made by
	 * the test is seen there.
	 */
	private volatile boolean statistics = true;
	/**
	 * Incremented by the server handler and read by the test; volatile makes the latest count
	 * visible to the test thread.
	 */
	private volatile int statisticsAsked;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public SectionScreenTest(String section, Class<? extends Activity> screenClass) {
		this.section = section;
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws IOException {
		// Every media source reports 60000 ms with no preparation delay, so a seek to 30000 lands
		// halfway, at "0:30".
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each intent registers a binder, so later binds with the same action and class reach
		// Host's instances of AudioService and AudioCacheService.
		Host.serveBinds(
				new Intent(PREFIX + "audio.action.START", null, context, AudioService.class),
				new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class),
				new Intent(PREFIX + "AudioCache.action.START", null, context,
						AudioCacheService.class));
		// For example, section Audio364436 reads Audio364436/track_364436.mp3; its bytes are the
		// reply to /remote.mp3, /live and every other path except /7.html.
		byte[] tagged = context.getAssets().open(section + "/track_" + number() + ".mp3").readAllBytes();
		// Port 0 lets the system pick a free port; the chosen port is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only /7.html counts as the statistics page; every request for it is counted,
			// whatever reply the test has chosen.
			boolean page = exchange.getRequestURI().getPath().equals("/7.html");
			statisticsAsked += page ? 1 : 0;
			byte[] body = !page ? tagged : (statistics
					? "<html><body>5,1,10,100,7,128,Night Song</body></html>"
					: "<html><body>Not here</body></html>").getBytes("UTF-8");
			// The length is sent before the body, and close() ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter(PREFIX + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(PREFIX + "SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				ringtoneResults.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String number() {
		// Strips the "Audio" prefix; for example, "Audio364441" gives "364441".
		return section.substring("Audio".length());
	}

	/** Saves the section's playlist as its manager would: assets stay, the rest is served here. */
	private void savePlaylist(String... titles) throws IOException {
		String name = section + "/playlist_831026_702461_" + number();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(name, name);
		// The tracks come in a fixed order, so tests address the asset, the remote file and the
		// stream as rows 0, 1 and 2.
		new Playlist.PlaylistLoader(expander.addTracks(
				new String[] { "track_" + number() + ".mp3", base + "/remote.mp3", base + "/live" },
				titles, new String[] { "", "", "" }, new String[] { "asset", "remote", "stream" })
				.build()).save(context, section + "_playlist.json");
	}

	private void open() {
		// setup() runs the activity through create, start and resume; the playlist then loads in
		// the background, so the wait requires an adapter with three items and three laid-out
		// children.
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		Host.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3
				&& list().getChildCount() == 3);
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each adapter item is cast to AudioItem to read its title; the cast fails if the
			// adapter holds another type.
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		return titles;
	}

	private View row(int position) {
		// The holder is null for a position that is not laid out, so callers rely on open() having
		// waited for all three children.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioService audio() {
		return Host.service(AudioService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		Host.settle();
	}

	/** Long-presses a row and picks an entry of its context menu, as a user does. */
	private void contextMenu(int position, int titleId) {
		// The long press shows a list dialog; entries are matched by text against the given string
		// resource, and no match fails the test with that text.
		row(position).performLongClick();
		Host.settle();
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String wanted = context.getString(titleId);
		for (int i = 0; i < entries.getCount(); i++) {
			if (wanted.equals(entries.getItemAtPosition(i).toString())) {
				shadowOf(entries).performItemClick(i);
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + wanted);
	}

	private Intent sharedText() {
		// Consumes the next started activity, so each call must follow the action that started the
		// share.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent;
	}

	@Test
	public void listsTheTracksOfItsArraysAndSavesThem() {
		open();

		// The expected first title is looked up by name, for example Audio364436_track_titles, and
		// index 0 is taken.
		String theme = context.getResources().getStringArray(
				context.getResources().getIdentifier(section + "_track_titles", "array",
						context.getPackageName()))[0];
		assertEquals(theme, titles().get(0));
		assertEquals(3, titles().size());
		// The playlist built from the arrays is saved in the background, so the test waits for the
		// file.
		Host.until(() -> context.getFileStreamPath(section + "_playlist.json").exists());
	}

	@Test
	public void listsTheSavedPlaylistAndKeepsItAcrossARestart() throws IOException {
		savePlaylist("Kept One", "Kept Two", "Kept Three");
		open();
		assertEquals(Arrays.asList("Kept One", "Kept Two", "Kept Three"), titles());

		// Destroying and reopening makes the new screen read the saved file; the titles must match
		// the file, not the arrays.
		controller.pause().stop().destroy();
		Host.settle();
		open();

		assertEquals(Arrays.asList("Kept One", "Kept Two", "Kept Three"), titles());
	}

	@Test
	public void aTapPlaysThatTrack() {
		open();

		row(1).performClick();
		Host.settle();

		assertTrue(audio().isPlaying());
		assertEquals(titles().get(1), audio().getCurrentItem().title);
		assertEquals(titles().get(1),
				((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The tapped row shows as activated.
		assertTrue(row(1).isActivated());
	}

	@Test
	public void theControlsPlayPauseStepAndSeek() {
		open();
		click(R.id.play);
		assertTrue(audio().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(audio().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals(titles().get(1), audio().getCurrentItem().title);
		click(R.id.prev);
		assertEquals(titles().get(0), audio().getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser set: 30000 ms on the 60000 ms track gives
		// position 30 s and the label "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		Host.settle();
		assertEquals(30, audio().getPosition() / 1000);
		assertEquals("0:30",
				((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() {
		open();
		SharedPreferences prefs = context.getSharedPreferences(PREFIX + "AudioActivity", 0);

		// Each button click writes its new mode to the preferences; two repeat clicks step from
		// ONE_TRACK to ALL_TRACKS.
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(context.getString(R.string.audio_shuffle_is_on),
				ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// The menu entries set the modes directly, overriding what the buttons chose.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

		// After a restart, the kept modes must reach the service once playback starts.
		controller.pause().stop().destroy();
		Host.settle();
		open();
		click(R.id.play);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
	}

	@Test
	public void sharesFromTheMenuAndTheContextMenu() {
		open();
		row(0).performClick();
		Host.settle();

		// The menu shares the current track, which is row 0 because of the tap above.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(context.getString(R.string.listening_to, titles().get(0)),
				sharedText().getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(1, R.string.audio_context_menu_share);
		String text = sharedText().getStringExtra(Intent.EXTRA_TEXT);
		// The context-menu text only has to begin with the listening_to text for row 1, since more
		// may follow.
		assertTrue(text, text.startsWith(context.getString(R.string.listening_to, titles().get(1))));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws IOException {
		savePlaylist("Old One", "Old Two", "Old Three");
		open();
		assertEquals("Old One", titles().get(0));

		// Refresh is done once the first title is no longer the saved "Old One"; the list must
		// still hold three tracks.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		Host.until(() -> !"Old One".equals(titles().get(0)));

		assertEquals(3, titles().size());
	}

	@Test
	public void trackInfoShowsWhatTheLoadersFound() throws IOException {
		savePlaylist("Asset", "Remote", "Live");
		open();

		// Robolectric prepares a managed dialog only when it creates it, so the stream, whose
		// dialog is reused on a device, goes first.
		contextMenu(2, R.string.audio_context_menu_track_info);
		// The stream's info comes from /7.html in the background, so the test waits for its text
		// view to become visible.
		Host.until(() -> trackInfoText(R.id.shoutcast_text) != null);
		// The title view shows the stream's title, a blank line, then the song title from the
		// statistics page.
		assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Night Song",
				trackInfoText(R.id.title_text));
		assertTrue(trackInfoText(R.id.shoutcast_text).contains("128"));
		dismissTrackInfo();

		// The asset and the remote track give the same bytes, so both must show the same artist
		// and year tags.
		for (int position = 0; position < 2; position++) {
			contextMenu(position, R.string.audio_context_menu_track_info);
			Host.until(() -> trackInfoText(R.id.artist_text) != null);
			assertEquals("Velvodex Players", trackInfoText(R.id.artist_text));
			assertEquals("2026", trackInfoText(R.id.year_text));
			dismissTrackInfo();
		}

		// Asking the screen for dialog 3 directly, outside a context-menu pick, is expected to end
		// in the unable-to-get-track-info toast.
		screen.showDialog(3);
		Host.settle();
		assertEquals(context.getString(R.string.unable_to_get_track_info),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAssetsTrackInfoAskedBeforeARecreateIsShownWhileThePlaylistLoads()
			throws IOException {
		savePlaylist("Asset", "Remote", "Live");
		open();
		// The tags are still being read when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(0, R.string.audio_context_menu_track_info);

		screen = controller.recreate().get();
		// Android shows the restored wait dialog again; Robolectric leaves that to the test.
		screen.showDialog(3);
		Host.until(() -> trackInfoText(R.id.title_text) != null);

		assertEquals("Asset", trackInfoText(R.id.title_text));
	}

	@Test
	public void aStreamWithoutStatisticsIsRememberedAndNotAskedAgain() throws IOException {
		// /7.html now returns a page without statistics, so the stream shows only its title.
		statistics = false;
		savePlaylist("Asset", "Remote", "Live");
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		Host.until(() -> trackInfoText(R.id.title_text) != null);
		assertEquals("Live", trackInfoText(R.id.title_text));
		dismissTrackInfo();

		// The bad URL is kept in the saved state, so the recreated screen does not ask again.
		screen = controller.recreate().get();
		// The recreated screen reloads its list, so the test waits again before long-pressing row
		// 2.
		Host.until(() -> list().getAdapter() != null && list().getChildCount() == 3);
		contextMenu(2, R.string.audio_context_menu_track_info);
		Host.until(() -> trackInfoText(R.id.title_text) != null);
		assertEquals("Live", trackInfoText(R.id.title_text));
		// Two picks on the stream, but only one request for the statistics page.
		assertEquals(1, statisticsAsked);
	}

	@Test
	public void theCacheSyncPinsADownloadedTrackWhoseFileIsThere() throws IOException {
		savePlaylist("Asset", "Remote", "Live");
		AudioCacheService cache = Host.service(AudioCacheService.class);
		// The cache file must be selected before any download; the track is fetched and then
		// unpinned before the screen opens.
		cache.selectFile("audio_cache.dat");
		String url = base + "/remote.mp3";
		cache.downloadFile(url);
		Host.until(() -> cache.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADED);
		cache.setPinned(url, false);

		open();

		// Opening the screen syncs the cache with the playlist; the remote track must become
		// cached and stay DOWNLOADED.
		Host.until(() -> cache.getCacheItem(url).cached);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
	}

	private void dismissTrackInfo() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only showing dialogs that hold a title view are dismissed, which leaves other
			// dialogs alone.
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				dialog.dismiss();
			}
		}
		Host.settle();
	}

	/** The text of a shown track-info dialog's view, or null while it is not shown. */
	private String trackInfoText(int id) {
		// Returns null both while no such dialog is shown and while the view is hidden, so until()
		// can use null as "not ready".
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView view = (TextView) dialog.findViewById(id);
			if (dialog.isShowing() && view != null && view.getVisibility() == View.VISIBLE) {
				return view.getText().toString();
			}
		}
		return null;
	}

	@Test
	public void ringtoneNotificationAndAlarmGoThroughThePermissionsToTheService() {
		// Each round denies the write-settings operation and the storage permission, confirms the
		// dialog, grants both through the two screens, and waits for one broadcast from the
		// ringtone service.
		AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
		int[] entries = { R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound };
		for (int entry : entries) {
			// An activity asks for one permission at a time, so each round opens the screen anew.
			open();
			shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
					context.getPackageName(), AppOpsManager.MODE_ERRORED);
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			contextMenu(0, entry);

			((AlertDialog) ShadowDialog.getLatestDialog())
					.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.settle();
			// Confirming the dialog must open the write-settings screen for a result; the
			// operation is allowed before that result is delivered.
			Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
			shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
					context.getPackageName(), AppOpsManager.MODE_ALLOWED);
			shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

			// The request code is taken from the screen's own request so that the granted result
			// matches what it asked for.
			int code = shadowOf(screen).getLastRequestedPermission().requestCode;
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			screen.onRequestPermissionsResult(code,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					new int[] { PackageManager.PERMISSION_GRANTED });
			// The count is captured first so the wait looks for exactly one more broadcast.
			int before = ringtoneResults.size();
			Host.until(() -> ringtoneResults.size() == before + 1);
			controller.pause().stop().destroy();
		}
		// All three rounds must end in RINGTONE_SET, with no ERROR among them.
		assertEquals(Arrays.asList(PREFIX + "SetRingtoneService.RINGTONE_SET",
				PREFIX + "SetRingtoneService.RINGTONE_SET",
				PREFIX + "SetRingtoneService.RINGTONE_SET"), ringtoneResults);
	}
}
